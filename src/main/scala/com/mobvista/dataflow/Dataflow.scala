package com.mobvista.dataflow

import com.mobvista.dataflow.apis.{Handle, Input, Output, Utils}
import org.apache.commons.cli.{CommandLine, DefaultParser, Options}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

/**
  * One step of a pipeline: builds its DataFrame from what it was given.
  */
trait Dataflow extends Serializable {
  def returnFinalDataFrame(): DataFrame
}

object Dataflow {

  case class BucketParm(df: DataFrame, table: String, path: String, bucketNum: Int, coalesceNum: Int,
                        bucketCol: String, mode: SaveMode, partitionCols: Seq[String])

  private lazy val sharedUtils = new Utils()

  def utils(): Utils = sharedUtils

  def input(): Input.type = Input

  def output(): Output.type = Output

  def handle(): Handle.type = Handle

  // The master comes from spark-submit (spark.master); Hive support is always on.
  def initSparkSession(): SparkSession = initSparkSession(new SparkConf())

  // A master already configured (spark-submit --master) wins over the argument.
  def initSparkSession(master: String): SparkSession = initSparkSession(new SparkConf(), master)

  def initSparkSession(sparkConf: SparkConf, master: String): SparkSession =
    initSparkSession(sparkConf.setIfMissing("spark.master", master))

  private def initSparkSession(sparkConf: SparkConf): SparkSession =
    SparkSession.builder().config(sparkConf).enableHiveSupport().getOrCreate()

  // Every name becomes an option with a value: -name value (or --name value).
  def initOption(args: Array[String], argsName: Array[String]): CommandLine = {
    val options = new Options()
    argsName.foreach(name => options.addOption(name, name, true, name))
    new DefaultParser().parse(options, args)
  }
}
