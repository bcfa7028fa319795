package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.SparkSession

object InsertKuduV2 {

  case class Valyria(value: String)

  def main(args: Array[String]): Unit = {
    val day_hour = args(0)
    val date = day_hour.substring(0, 8)
    val kudu_expire_date = args(1).substring(0, 8)
    val inputPath = args(2)

    val spark = SparkSession
      .builder()
      .appName("valyriaToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://mob-emr-test/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val utils = new Utils()
    val valyriaParm = utils.parseConfig("algo_to_kudu/insertKudu.yml")
    val valyriaCols = utils.parseConfigArr(valyriaParm, "valyriaOutputColumns")
    val parm = utils.parseConfig("algo_to_kudu/kudu-base.yml")
    val rangeKey = utils.transArrayToString(parm, "rangeKeyColumn")
    val hashKeys = utils.transArrayToString(parm, "hashKeyColumns")
    val kuduCols = utils.transArrayToString(parm, "kuduColumns")
    val requestTimeWindowFeature = utils.transArrayToString(parm, "requestTimeWindowFeature")

    // 删除过期数据
    Dataflow.handle.dropKuduRangePartition(spark, "m_system_train_data", kudu_expire_date)

    // for implicits
    import spark.implicits._

    try {
      val rdd = spark.sparkContext.textFile(inputPath).map(Valyria(_))
      val inputDF = rdd.toDF()
      val filter_primary_key = "ctr_label is not null and cvr_label is not null and extra5 is not null and unit_id" +
        " is not null and campaign_id is not null"
      val filter_ivr_label = "ivr_label='0' or ivr_label='1' or ivr_label is null"
      val valyriaDF = Dataflow.utils.expandColumn(spark, inputDF, "value", valyriaCols, "\u0002")
        .filter(filter_primary_key).filter(filter_ivr_label)
      valyriaDF.persist()
      println("====== valyria Num: " + valyriaDF.count())
      valyriaDF.createOrReplaceTempView("valyria")

      val simpleHashKeys = hashKeys.replace("day_hour,", "")
      val simpleCols = kuduCols.replace(",requestTimeWindowFeature", "")

      val sql =
        s"""
           |select '${date}' as ${rangeKey},
           |'${day_hour}' as day_hour,
           |${simpleHashKeys},
           |${simpleCols},
           |concat_ws('\002',${requestTimeWindowFeature}) as requestTimeWindowFeature,
           |'0' as advname_new_id_flag
           |from valyria
        """.stripMargin

      val algoDF = spark.sql(sql)
      Dataflow.output.saveHourlyDataToKudu(spark, algoDF, date)
    } finally {
      spark.stop()
    }
  }
}
