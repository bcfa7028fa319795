/*
 * Loads text lines from inputPath and splits each on \002 into the columns named in
 * userActionInsertKudu.yml. It writes one row per record to the Kudu table m_system_train_data,
 * with the run's date and day_hour, five key columns and a user_action string joining the
 * configured insert columns. Rows lacking any key column are removed after the SQL projection. The
 * session is stopped in finally.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import com.mobvista.train_data_flow.task.m_dataflow.InsertKuduV2.Valyria
import org.apache.spark.sql.SparkSession

object InsertKuduAc {
  def main(args: Array[String]): Unit = {
    val day_hour = args(0)
    // date is the first eight characters of day_hour; a shorter argument makes substring throw.
    val date = day_hour.substring(0,8)
    val inputPath = args(1)

    val spark = SparkSession.builder()
            .appName("userActionToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown","true")
      .config("spark.sql.warehouse.dir", "oss://emr-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"

    val utils = new Utils
    val valyriaParm = utils.parseConfig("exp_insert_kudu/userActionInsertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "acOutputColumns")

    val acCols = utils.transArrayToString(valyriaParm, "acInsertColumns")

    try {
      import spark.implicits._
      val rdd = spark.sparkContext.textFile(inputPath).map(row => Valyria(row))

      val inputDF = rdd.toDF()
      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\002")

      // The cache fills on the first action, which here is the Kudu write.
      valyriaDF.persist()
      valyriaDF.createOrReplaceTempView("valyria")

      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null and unit_id is not null and campaign_id is not null"

      val sql =
        // concat_ws omits null columns, so user_action has one fewer \002-separated field for each
        // null among the insert columns.
        s"""
           |select '${date}' as date,
           |'${day_hour}' as day_hour,
           |${simpleHashKeys},
           |concat_ws('\002',${acCols}) as user_action
           |from valyria
        """.stripMargin

      // The filter runs on the projected result, which still holds all five key columns.
      val acDF = spark.sql(sql).filter(filter_primary_key)

      Dataflow.output.saveDFToKudu(spark, "m_system_train_data",acDF)
    } finally {
      spark.stop()
    }
  }

}
