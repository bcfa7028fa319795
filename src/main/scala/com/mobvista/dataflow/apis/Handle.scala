/*
 * Thin entry points that jobs call for data handling: a random shuffle handed to SparkOps, and
 * Kudu column and range-partition changes, each made through a new KuduHandle built on the given
 * session.
 */
package com.mobvista.dataflow.apis

import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import com.mobvista.train_data_flow.common.utils.SparkOps
import org.apache.spark.sql.{DataFrame, SparkSession}

object Handle {

  def getRandShuffleDF(ss: SparkSession, df: DataFrame, repartitionNum: Int): DataFrame =
    SparkOps.getRandShuffleDF(ss.sqlContext, df, repartitionNum)

  // cols: comma-separated names; each becomes a nullable string column.
  def addKuduColumns(ss: SparkSession, table: String, cols: String): Unit =
    // Names are not trimmed here; KuduHandle trims each one, so "a, b" adds a and b.
    new KuduHandle(ss).addColumns(table, cols.split(","))

  def deleteKuduColumns(ss: SparkSession, table: String, cols: String): Unit =
    new KuduHandle(ss).deleteColumns(table, cols.split(","))

  // range: a day, yyyyMMdd.
  def dropKuduRangePartition(ss: SparkSession, table: String, range: String): Unit =
    new KuduHandle(ss).dropRangePartition(table, range)
}
