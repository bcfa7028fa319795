package com.mobvista.dataflow.apis

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import com.mobvista.train_data_flow.common.utils.SparkOps
import org.apache.spark.sql.{DataFrame, SparkSession}

object Input {

  // Text lines split on the literal sep into col; short lines get nulls, extra fields are dropped.
  def txt(ss: SparkSession, path: String, col: Array[String], sep: String): DataFrame =
    Dataflow.utils.selectArr(Dataflow.utils.expandColumn(ss, ss.read.text(path), "value", col, sep), col)

  def orc(ss: SparkSession, path: String): DataFrame = SparkOps.getDataframeFromOrc(ss.sqlContext, path)

  def hive(ss: SparkSession, sql: String): DataFrame = SparkOps.getDFFromHive(ss, sql)

  // Rows of table whose day_hour lies in [begin, end], with the key columns and cols.
  def kudu(ss: SparkSession, table: String, begin: String, end: String, cols: Seq[String],
           isNeedDedup: Boolean): DataFrame = {
    val df = new KuduHandle(ss).read(table, begin, end, cols, withPrimaryKey = true)
    if (isNeedDedup) df.distinct() else df
  }

  def kudu(ss: SparkSession, begin: String, end: String, cols: Seq[String], withPrimaryKey: Boolean): DataFrame =
    new KuduHandle(ss).read(KuduHandle.TRAIN_TABLE, begin, end, cols, withPrimaryKey)

  // Entries may be name@alias; the key columns come along.
  def kudu(ss: SparkSession, begin: String, end: String, cols: Array[String]): DataFrame =
    kudu(ss, begin, end, cols.toSeq, withPrimaryKey = true)

  def kudu(ss: SparkSession, begin: String, end: String, cols: String*): DataFrame =
    kudu(ss, begin, end, cols, withPrimaryKey = true)
}
