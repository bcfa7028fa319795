package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.DateUtils
import org.apache.spark.sql.{DataFrame, SaveMode, functions}
import org.apache.spark.sql.expressions.Window

import scala.collection.mutable.ArrayBuffer

class JoinCvrLabel(dayhourCurrent: String) extends Dataflow {

  val ss = Dataflow.initSparkSession()
  val parm = Dataflow.utils.parseConfig("m_dataflow/JoinCvrLabel.yml")
  val formatLogPath = parm.get("formatLogPath").toString

  override def returnFinalDataFrame(): DataFrame = {

    val impDF = getImpDF().as("impDF")

    val clkInsDF = getClkInsDF(afterHours = 6).as("clkInsDF")

    val joinClkInsDF: DataFrame = joinClkIns(impDF, clkInsDF)

    joinClkInsDF
  }

  def getImpDF(): DataFrame = {

    val impInput = formatLogPath + "/" + dayhourCurrent.substring(0, 8) + "/" + dayhourCurrent + "/*"
    //1.导入汇总明细数据
    val impDF = ss.sqlContext.read
      .format("orc")
      .load(impInput)
      .filter("cvr_label != '1' AND ctr_label != '1'")
      .dropDuplicates("key")

    impDF
  }

  def getPositiveCtrCvr(dataFrame: DataFrame): DataFrame = {

    import ss.sqlContext.implicits._
    val wMaxCtr = Window.partitionBy("key")
    val wMaxCvr = Window.partitionBy("key")
    val wImpression = Window.partitionBy("key").orderBy($"ctr_label".asc)

    val dfTop = dataFrame.withColumn("max_ctr", functions.max("ctr_label").over(wMaxCtr)).
      withColumn("max_cvr", functions.max("cvr_label").over(wMaxCvr)).
      withColumn("rn", functions.row_number().over(wImpression)).where($"rn" === 1).
      drop("rn").drop("ctr_label").drop("cvr_label").withColumnRenamed("max_ctr", "ctr_label").
      withColumnRenamed("max_cvr", "cvr_label")

    dfTop
  }

  def handleBaselineTask(randShuffleDF: DataFrame, needColum: String, savePath: String): Unit = {

    randShuffleDF.createOrReplaceTempView("randShuffleDF")
    val baselineTaskDF: DataFrame = ss.sqlContext.sql(
      s"""
         |select
         |   ${needColum}
         |from
         |   randShuffleDF
      """.stripMargin)
    baselineTaskDF
      .coalesce(20).write.option("delimiter", "\u0002").option("codec", "org.apache.hadoop.io.compress.GzipCodec")
      .format("com.databricks.spark.csv").mode(SaveMode.Overwrite).save(savePath)
  }

  // 读取当前小时起 afterHours 个小时的点击、安装标签，并按 key 取最大值
  def getClkInsDF(afterHours: Int): DataFrame = {

    //2.导入安装数据集
    val clkInsPathList = getHoursAfterPathList(formatLogPath, dayhourCurrent, afterHours)
    val clkInsDF = ss.sqlContext.read.orc(clkInsPathList: _*)

    val filterDF = clkInsDF.select("key", "ctr_label", "cvr_label")
      .filter(" ctr_label='1' or cvr_label='1' ")
      .withColumnRenamed("key", "key_clkIns")

    val groupDF = filterDF.groupBy("key_clkIns")
      .agg(functions.max("ctr_label").as("ctr_label_clk"), functions.max("cvr_label").as("cvr_label_ins"))

    groupDF
  }

  // Hourly input paths for the hours 1..num before currDayhour
  def getHoursBeforePathList(basePath: String, currDayhour: String, num: Int): Array[String] = {
    val pathList = new ArrayBuffer[String]()

    for (i <- 1 to num) {
      val beforeDayHour: String = DateUtils.getHoursBefore(currDayhour, i)

      val inputYear = beforeDayHour.substring(0, 4)
      val inputMonth = beforeDayHour.substring(4, 6)
      val inputDay = beforeDayHour.substring(6, 8)
      val inputHour = beforeDayHour.substring(8, 10)

      val inputDateDir = String.format("/%s/%s/*", beforeDayHour.substring(0, 8), beforeDayHour)
      pathList += String.format("%s%s", basePath, inputDateDir)
    }

    pathList.foreach(x => println("read install path list -> " + x))

    pathList.toArray[String]
  }

  def getHoursAfterPathList(basePath: String, currDayhour: String, num: Int): Array[String] = {
    val pathList = new ArrayBuffer[String]()

    for (i <- 0 until num) {
      val afterDayHour: String = DateUtils.getHoursAfter(currDayhour, i)

      val inputYear = afterDayHour.substring(0, 4)
      val inputMonth = afterDayHour.substring(4, 6)
      val inputDay = afterDayHour.substring(6, 8)
      val inputHour = afterDayHour.substring(8, 10)

      val inputDateDir = String.format("/%s/%s/*", afterDayHour.substring(0, 8), afterDayHour)
      pathList += String.format("%s%s", basePath, inputDateDir)
    }

    pathList.foreach(x => println("read install path list -> " + x))

    pathList.toArray[String]
  }

  //3.关联点击、安装标签
  // join click & install labels onto the impressions
  def joinClkIns(impClickDF: DataFrame, clkInsDF: DataFrame): DataFrame = {
    import ss.sqlContext.implicits._

    val joinInstallDF = impClickDF.join(functions.broadcast(clkInsDF), $"impDF.key" === $"clkInsDF.key_clkIns", "left_outer")
      .withColumn("ctr", functions.when($"ctr_label_clk" === "1" || $"cvr_label_ins" === "1", "1").otherwise("0"))
      .withColumn("cvr", functions.when($"cvr_label_ins" === "1", "1").otherwise("0"))
      .drop("ctr_label", "cvr_label", "ctr_label_clk", "cvr_label_ins")
      .withColumnRenamed("ctr", "ctr_label")
      .withColumnRenamed("cvr", "cvr_label")

    joinInstallDF
  }

}
