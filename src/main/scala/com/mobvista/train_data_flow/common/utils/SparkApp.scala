/*
 * Builds the Hive-enabled SparkSession with Kryo serialization and speculation turned off, then
 * lowers both Spark and root logging to WARN.
 */
package com.mobvista.train_data_flow.common.utils

import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object SparkApp {
  def initSS(master: String = "yarn-cluster"): SparkSession = {
    val appName = this.getClass.getSimpleName
    val sparkConf = new SparkConf()
    // setIfMissing lets a master given at submit time override the default argument.
    sparkConf.setIfMissing("spark.master", master)
    sparkConf.setAppName(appName)
    sparkConf.set("spark.speculation", "false")
    sparkConf.set("spark.kryo.referenceTracking", "false")
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    val SS = SparkSession.builder().config(sparkConf).enableHiveSupport().getOrCreate()
    SS.sparkContext.setLogLevel("WARN")
    Logger.getRootLogger.setLevel(Level.WARN)
    SS
  }
}
