/*
 * Reads the interest-tag ORC snapshot and the daily device ORC data through one Spark session that
 * is built when the object initialises. Hive bucketing and sorting enforcement are switched off on
 * that session before any read. main adds a day column holding yesterday to each read. mergeSystem
 * separately supplies a UDF that collapses repeated entries in a comma-separated string.
 */
package com.mobvista.train_data_flow.task.bigtable_join

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, functions}

object UhdiiOptimize {
  val ss = Dataflow.initSparkSession()

  // These are set on the shared session before main runs, so they apply to every later read.
  ss.conf.set("hive.enforce.bucketing", "false")
  ss.conf.set("hive.enforce.sorting", "false")

  /**
   * main stamps this value into the day column of both the device and the interest-tag reads.
   */
  var yesterday = "20190320"
  var inputPath = "s3://emr-bucket.example/dataplatform/DataWareHouse/data/dwh/dm_interest_tag_orc/2019/03/19/all/*"
  var inputDaily = "s3://emr-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/devid_daily/20190319/*"

  def main(args: Array[String]): Unit = {

    //全量表分桶test
    val bucketNum = 2
    val dmpBucketCol = "device_id"
    val dmpPartitionByCol = "day"
    val dmpPath = "s3://emr-bucket.example/devuser/tmp/bucket_test"
    val dmpSaveTable = "generate_train_data.bucket_test"

    //每日激活表分桶test
    val dailyBucketCol = "devid"
    val dailyPartitionByCol = "day"
    val dailyPath = "s3://emr-bucket.example/devuser/tmp/daily_test"
    val dailySaveTable = "generate_train_data.daily_bucket_test"

    getDmp().withColumn("day", functions.lit(yesterday))
    getDevid().withColumn("day", functions.lit(yesterday))

  }

  //每日激活数据
  def getDevid():DataFrame = {
    val df = Dataflow.input.orc(ss,inputDaily)
    df
  }

  // removes duplicate entries from a comma-separated list
  def mergeSystem :UserDefinedFunction= {
    import org.apache.spark.sql.functions._
    val result = udf((str:String)=>{
      // Going through a Set drops repeats, so "a,b,a" becomes "a,b", but the Set does not promise
      // the original order; an empty string is returned unchanged.
      val result = if (str.isEmpty) str else str.split(",").toSet.mkString(",")
      result
    })
    result
  }

  //dmp数据读取
  def getDmp():DataFrame = {
    val arr = Array("device_id","device_type","platform","tags")
    val df = Dataflow.input.orc(ss, inputPath)

    df
  }

}
