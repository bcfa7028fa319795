/*
 * Reads hourly text lines from inputPath, wraps each as an InsertKuduV2.Valyria row and expands
 * its value field on \002 into the columns listed under rtmoocOutputColumns. A SQL select stamps
 * the date and hour onto the five key columns and joins the rtmoocInsertColumns into one rtmooc
 * string. Rows with any null key are filtered out, the rest go to m_system_train_data, and the
 * session is stopped afterwards either way.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.SparkSession

/**
 * rtmooc存量更新m_system_train_data表
 */
object InsertKuduRtmooc {
  def main(args: Array[String]): Unit = {
    val day_hour = args(0) // 2022010110
    // The first eight characters are the day, e.g. 2022010110 gives 20220101; shorter input throws
    // here.
    val date = day_hour.substring(0, 8)
    val inputPath = args(1)

    val spark = SparkSession.builder()
      .appName("rtmoocToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport().getOrCreate()
    import spark.implicits._
    var simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    var utils = new Utils()
    val valyriaParm = utils.parseConfig("exp_insert_kudu/rtmoocInsertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "rtmoocOutputColumns")
    val rtmoocCols = utils.transArrayToString(valyriaParm, "rtmoocInsertColumns")

    try {
      val rdd = spark.sparkContext.textFile(inputPath).map(row => {
        InsertKuduV2.Valyria(row)
      })
      val inputDF = rdd.toDF()
      // 将value列展开
      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\002")
      valyriaDF.persist()
      // Counting forces the persisted rows into the cache, so the later query reads them from it.
      println("====== valyria Num: " + valyriaDF.count())
      valyriaDF.createOrReplaceTempView("valyria")

      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null " +
        "and unit_id is not null and campaign_id is not null"

      // Because concat_ws drops nulls, values a, null, c become a\002c rather than a\002\002c, so
      // positions inside rtmooc depend on which fields are null.
      val sql =
        s"""
           |select '$date' as date,
           |'$day_hour' as day_hour,
           |$simpleHashKeys,
           |concat_ws('\002',$rtmoocCols) as rtmooc
           |from valyria
        """.stripMargin

      // Rows missing any key column are discarded before the write.
      val rtmoocDF = spark.sql(sql).filter(filter_primary_key)
      Dataflow.output.saveDFToKudu(spark, "m_system_train_data", rtmoocDF)

    } finally {
      spark.stop()
    }
  }
}
