/*
 * Reads hourly text lines from inputPath, wraps each as an InsertKuduV2.Valyria row and expands
 * its value field on \002 into the columns listed under rcOutputColumns. A SQL select keeps the
 * date, hour and five key columns and packs the rcInsertColumns into a single real_click string.
 * Rows with a null key are dropped, the rest are written to m_system_train_data, and the session
 * is always stopped.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.SparkSession

/**
 * real_click存量更新m_system_train_data表
 */
object InsertKuduRealClk {
  def main(args: Array[String]): Unit = {
    val day_hour = args(0) // 2022010110
    // The day is the first eight characters, e.g. 2022010110 gives 20220101.
    val date = day_hour.substring(0, 8)
    val inputPath = args(1)

    val spark = SparkSession.builder()
      .appName("realClkToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport().getOrCreate()
    import spark.implicits._
    var simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    var utils = new Utils()
    val valyriaParm = utils.parseConfig("exp_insert_kudu/realClkInsertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "rcOutputColumns")
    val rcCols = utils.transArrayToString(valyriaParm, "rcInsertColumns")

    try {
      val rdd = spark.sparkContext.textFile(inputPath).map(row => {
        InsertKuduV2.Valyria(row)
      })
      val inputDF = rdd.toDF()
      // 将value列展开
      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\002")
      // No action runs before the query, so this cache is only filled while the SQL below is
      // evaluated.
      valyriaDF.persist()
      valyriaDF.createOrReplaceTempView("valyria")

      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null " +
        "and unit_id is not null and campaign_id is not null"

      // concat_ws skips nulls rather than leaving an empty slot, so values a, null, c become
      // a\002c, which shifts the positions of later fields inside real_click.
      val sql =
        s"""
           |select '$date' as date,
           |'$day_hour' as day_hour,
           |$simpleHashKeys,
           |concat_ws('\002',$rcCols) as real_click
           |from valyria
        """.stripMargin

      // Rows missing any key column are removed before the write.
      val rcDF = spark.sql(sql).filter(filter_primary_key)
      Dataflow.output.saveDFToKudu(spark, "m_system_train_data", rcDF)

    } finally {
      spark.stop()
    }
  }
}
