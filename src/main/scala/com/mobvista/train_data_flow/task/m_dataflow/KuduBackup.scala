/*
 * Backs up one day of Kudu training rows as ORC files by reading the configured column list,
 * loading that day's hours with deduplication, and writing the selected columns to the output
 * path.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow._
import org.apache.spark.sql.SparkSession

/**
  * MTrainData kudu端数据备份
  */
object KuduBackup{
  def main(args: Array[String]): Unit = {
    val date = args(0)
    val outputPath = args(1)
    // Appending 00 and 23 to the day argument limits the read to that day's hours.
    val beginDayhour = date + "00"
    val endDayhour = date + "23"
    val ss: SparkSession = initSparkSession()
    import ss.implicits._

    val parm = utils.parseConfig("kudu-column-conf.yml")
    val columnList = utils.parseConfigArr(parm, "kuduColumns")
    val kuduTable = input.kudu(ss, "m_system_train_data", beginDayhour, endDayhour, columnList, isNeedDedup = true)
    kuduTable.createOrReplaceTempView("kudu")

    val reDF = ss.sql(
      s"""
        |select ${columnList.mkString(",")} from kudu
      """.stripMargin)
    output.saveDFAsORC(reDF, outputPath)
  }
}
