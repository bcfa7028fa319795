/*
 * Loads text lines from inputPath and splits each on \002 into the columns named in
 * advnameInsertKudu.yml. It keeps rows whose new_id_flag is "1" and whose five key columns are all
 * present, then writes them to the Kudu table m_system_train_data. Each output row carries the
 * run's date and day_hour, the key columns, two renamed columns and an advname string built from
 * the configured insert columns. The session is stopped in finally, even when a step throws.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import com.mobvista.train_data_flow.task.m_dataflow.InsertKuduV2.Valyria
import org.apache.spark.sql.SparkSession

object AdvnameInsertKudu {
  def main(args: Array[String]): Unit = {
    val day_hour = args(0)
    // date is the first eight characters of day_hour; an argument shorter than that makes
    // substring throw before the session starts.
    val date = day_hour.substring(0,8)
    val inputPath = args(1)

    val spark = SparkSession.builder()
            .appName("advnameToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown","true")
      .config("spark.sql.warehouse.dir", "oss://emr-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"

    val utils = new Utils
    val valyriaParm = utils.parseConfig("exp_insert_kudu/advnameInsertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "advnameOutputColumns")

    val advnameCols = utils.transArrayToString(valyriaParm, "advnameInsertColumns")

    val simpleCols = "new_id_flag as advname_new_id_flag,install_pkg as advname_dev_install_pkg"

    try {
      import spark.implicits._
      val rdd = spark.sparkContext.textFile(inputPath).map(row => Valyria(row))

      val inputDF = rdd.toDF()

      // These are the same five columns selected through simpleHashKeys, so every written row has
      // all of them.
      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null and unit_id is not null and campaign_id is not null"

      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\002")
                      .filter($"new_id_flag" === "1")
                      .filter(filter_primary_key)
      // The rows are cached so that the count below and the later SQL reuse the parsed, filtered
      // rows instead of reading inputPath again.
      valyriaDF.persist()
      println("====== valyriaDF Num: " + valyriaDF.count())
      valyriaDF.createOrReplaceTempView("valyria")

      // A null column joins into advname as an empty field, so each keeps its slot.
      val sql =
        // With advnameInsertColumns set to a,b, the advname expression becomes
        // concat_ws('\002',nvl(a, ''),nvl(b, '')).
        s"""
           |select '${date}' as date,
           |'${day_hour}' as day_hour,
           |${simpleHashKeys},
           |${simpleCols},
           |concat_ws('\002',${advnameCols.split(",").map(c => s"nvl($c, '')").mkString(",")}) as advname
           |from valyria
        """.stripMargin

      val advnameDF = spark.sql(sql)

      Dataflow.output.saveDFToKudu(spark, "m_system_train_data",advnameDF)

    } finally {
      spark.stop()
    }
  }

}
