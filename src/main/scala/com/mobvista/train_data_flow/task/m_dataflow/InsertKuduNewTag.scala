/*
 * Reads hourly text lines from inputPath, wraps each as an InsertKuduV2.Valyria row and expands
 * its value field on \002 into the columns listed under newTagOutputColumns. The rows then go
 * through a SQL select that stamps the run's date and hour onto the five key columns plus the
 * newTagInsertColumns list. Rows with a null key are dropped, the rest are written to the Kudu
 * table m_system_train_data, and the session is stopped afterwards even if the write fails.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.SparkSession

/**
 * new_tag存量更新m_system_train_data表
 */
object InsertKuduNewTag {
  def main(args: Array[String]): Unit = {
    val day_hour = args(0) // 2022010110
    // The day is the first eight characters, so 2022010110 gives 20220101; an argument shorter
    // than eight characters throws here, before any Spark work starts.
    val date = day_hour.substring(0, 8)
    val inputPath = args(1)

    val spark = SparkSession.builder()
      .appName("newTagToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport().getOrCreate()
    import spark.implicits._
    // These are the key columns: each must be among the expanded columns, and the filter below
    // drops rows where any of them is null.
    var simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    var utils = new Utils()
    val valyriaParm = utils.parseConfig("exp_insert_kudu/newTagInsertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "newTagOutputColumns")
    val newTagCols = utils.transArrayToString(valyriaParm, "newTagInsertColumns")

    try {
      val rdd = spark.sparkContext.textFile(inputPath).map(row => {
        InsertKuduV2.Valyria(row)
      })
      val inputDF = rdd.toDF()
      // 将value列展开
      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\002")
      // The count is an action, so it fills the cache while printing the row total, and the SQL
      // below then reads the cached rows.
      valyriaDF.persist()
      println("====== valyria Num: " + valyriaDF.count())
      valyriaDF.createOrReplaceTempView("valyria")

      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null " +
        "and unit_id is not null and campaign_id is not null"

      // The insert columns are spliced into the select list as they are, so each keeps its own
      // output column; the config value must therefore read as a comma-separated SQL column list.
      val sql =
        s"""
           |select '$date' as date,
           |'$day_hour' as day_hour,
           |$simpleHashKeys,
           |$newTagCols
           |from valyria
        """.stripMargin

      val newTagDF = spark.sql(sql).filter(filter_primary_key)
      Dataflow.output.saveDFToKudu(spark, "m_system_train_data", newTagDF)

    } finally {
      spark.stop()
    }
  }
}
