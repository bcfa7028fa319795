package com.mobvista.train_data_flow.task.joypac_train_data

import com.mobvista.dataflow.Dataflow

object JoypacTrainData {
  def main(args: Array[String]): Unit = {
    // 定义参数
    val date = args(0)
    val outputPath = args(1)
    val beginDayhour = s"${date}00"
    val endDayhour = s"${date}23"
    val filterPkgPath = "s3://data-bucket.example/user_a/joypac/map"

    // 定义SparkSession
    val ss = Dataflow.initSparkSession()

    // 获取column
    val parm = Dataflow.utils.parseConfig("joypac_train_data/joypac_column.yml")
    val kuduColumn = Dataflow.utils.parseConfigArr(parm, "joypac_column")

    // 获取来自kudu的数据
    val withPrimaryKey = false
    val kuduDF = Dataflow.input().kudu(ss, beginDayhour, endDayhour, kuduColumn, withPrimaryKey)

    // 获取过滤包
    val filterPkgSchema = Array[String]("filter_campaign_id", "c1")
    val fliterPkgDF = Dataflow.input().txt(ss, filterPkgPath, filterPkgSchema, "\u0002")

    kuduDF.createOrReplaceTempView("kudu_df")
    fliterPkgDF.createOrReplaceTempView("fliterPkgDF")
    val finalDF = ss.sql("select * from kudu_df where cvr_label='1' and campaign_id in (select filter_campaign_id from fliterPkgDF)")
    println("finalDF count : " + finalDF.count())

    // 保存数据
    Dataflow.output().saveDFAsTxt(finalDF, outputPath, "\u0002")
  }
}
