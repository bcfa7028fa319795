/*
 * Spark helpers for reading and writing job data: shuffling DataFrames, registering Hive tables as
 * cached temp views, loading UDFs by reflection, and reading text, ORC or parquet input. The save
 * helpers write ORC or text output first and then run ALTER TABLE ADD IF NOT EXISTS PARTITION
 * pointing at the written path, so a failed write throws before any partition is added. Every
 * method is stateless and takes its session or context from the caller. The hex timestamp at the
 * start of a request id can be turned into the previous day, directly or through a UDF.
 */
package com.mobvista.train_data_flow.common.utils

import java.lang.reflect.Modifier

import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode, SparkSession}
import org.apache.spark.sql.functions.{rand, udf}

import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

object SparkOps {

  def getRandShuffleDF(sQLContext: SQLContext, inputDF: DataFrame, repartitionNum: Int): DataFrame = {
    import sQLContext.implicits._
    // Repartitioning on a random column spreads rows about evenly over repartitionNum partitions;
    // dropping it afterwards leaves the input schema unchanged.
    val df = inputDF.withColumn("rand", rand()).repartition(repartitionNum, $"rand").drop("rand")
    df
  }

  //  注册表
  def registerHiveTable(sQLContext: SQLContext, table_list: String): Unit = {
    // Each entry must be "database.table", because an entry without a dot throws at the index
    // below. The view is named by the table part only, so entries sharing a table name replace the
    // earlier view.
    table_list.split("\\,").foreach(t => {
      val databaseName = t.split("\\.")(0)
      val tableName = t.split("\\.")(1)
      sQLContext.table(t).createOrReplaceTempView(tableName)
      sQLContext.cacheTable(tableName)
    })
  }

  //  注册UDF函数
  def registerUDF(sQLContext: SQLContext, function_path: String): Unit = {
    // getMethods also returns inherited public methods. Each static one is invoked with the
    // UDFRegistration as its only argument, and one with another signature throws, which is
    // printed while the loop goes on.
    for (f <- Class.forName(function_path).getMethods) {
      try {
        if (Modifier.isStatic(f.getModifiers)) {
          f.invoke(null, sQLContext.udf)
        }
      } catch {
        case e: Exception => e.printStackTrace()
      }
    }
  }

  //  分发变量
  def getBroadcastVariable[T: ClassTag](sparkContext: SparkContext, obj: T): Broadcast[T] = {
    sparkContext.broadcast[T](obj)
  }

  //  解析request_id得到昨天
  def parseYesterdayFromRequest(extra5: String): String = {
    val t = Try {
      // The first eight characters are read as a hex timestamp; a null or shorter string throws
      // inside the Try.
      val hex = extra5.substring(0, 8)
      val timeStamp = DateUtils.parseHex2Long(hex)
      timeStamp
    }
    val daysBefore = t match {
      case Success(s) =>
        DateUtils.getDaysBefore(DateUtils.parseLongTime2DateYMD(s), 1)
      // A failed parse yields the string "0" instead of a day.
      case Failure(e) =>
        "0"
    }
    daysBefore
  }

  val parseYesterdayFromRequestID: UserDefinedFunction = udf(
    (extra5: String) => {
      parseYesterdayFromRequest(extra5)
    }
  )

  //  注册parquet类型的表,返回dataframe
  def registParquetDF(sQLContext: SQLContext, path: String, table_name: String): DataFrame = {
    val df = sQLContext.read.parquet(path)
    df.createOrReplaceTempView(table_name)
    df
  }

  //  保存orc文件到指定路径
  def saveDFAsOrc(df: DataFrame, savePath: String) {
    println(s"write orc path -> ${savePath}")
    df.write.mode(SaveMode.Overwrite).format("orc").save(savePath)
  }

  //(1)保存orc文件到指定路径
  // (2)增加hive分区
  def saveDFAsOrc(sQLContext: SQLContext, df: DataFrame, savePath: String, tableName: String, partition: String): DataFrame = {
    println("write orc  path -> " + savePath + "\n" +
      "write hive table ->  " + tableName + "\n" +
      "write hive partition  ->  " + partition)
    df.write.mode(SaveMode.Overwrite).format("orc").save(savePath)
    // The partition spec is inserted verbatim, so the caller passes the full key='value' list.
    sQLContext.sql(
      s"""
         |alter table ${tableName}
         |add if not exists partition (${partition})
         |location '${savePath}'
               """.stripMargin)
  }

  // 将hive表读取成dataframe格式
  def getDFFromHive(sparkSession: SparkSession, sqlExc: String): DataFrame = {
    val df = sparkSession.sql(sqlExc)
    df
  }

  //  保存rdd到hive分区表
  def saveRDDasTextOnHive(sparkSession: SparkSession, RDD: RDD[String], savePath: String, tableName: String, dayhour: String): DataFrame = {
    // For a ten-character dayhour, day is its first eight characters and data goes to
    // savePath/day/dayhour; a value shorter than eight characters throws here.
    val day = dayhour.substring(0, 8)
    val finalPath = savePath + "/" + day + "/" + dayhour
    val partition = s"day='${day}',dayhour='${dayhour}'"
    val sqlExp = s"ALTER TABLE ${tableName} ADD IF NOT EXISTS PARTITION (${partition}) LOCATION '${finalPath}'"
    println("savePath -> " + finalPath + "\nsqlExp -> " + sqlExp)
    RDD.saveAsTextFile(finalPath)
    sparkSession.sql(sqlExp)
  }

  //  保存rdd到hive分区表
  def saveRDDasTextOnHiveWithPartition(sparkSession: SparkSession, RDD: RDD[String], savePath: String, tableName: String, partition: String): DataFrame = {
    val sqlExp = s"ALTER TABLE ${tableName} ADD IF NOT EXISTS PARTITION (${partition}) LOCATION '${savePath}'"
    println("savePath -> " + savePath + "\nsqlExp -> " + sqlExp)
    // coalesce caps the output at 100 files without a shuffle, and an RDD with fewer partitions
    // keeps its count.
    RDD.coalesce(100).saveAsTextFile(savePath)
    sparkSession.sql(sqlExp)
  }

  //  获取RDD[String]类型
  def getRddFromTxt(sparkContext: SparkContext, path: String, minPartition: Int): RDD[String] = {
    sparkContext.textFile(path, minPartition)
  }

  def getRddFromTxt(sparkContext: SparkContext, path: String): RDD[String] = {
    sparkContext.textFile(path)
  }

  def getDataframeFromOrc(sQLContext: SQLContext, path: String) = {
    sQLContext.read.orc(path)
  }


  // write df parquet to s3 or HDFS
  def writeDfparquetToS3OrHDFS(df: DataFrame, path: String): Unit = {
    try {
      // Failures are printed, then thrown on to the caller.
      df.write.mode("overwrite").parquet(path)
    } catch {
      case e: Exception => println(e)
        throw e
    }
  }

  // stop sparkContext
  def stop(sparkContext: SparkContext): Unit = {
    sparkContext.stop()
  }


}
