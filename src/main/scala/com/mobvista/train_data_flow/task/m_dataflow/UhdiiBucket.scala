/*
 * Reads tab-separated device lines from a text path, turns each into a row keyed by the lowercased
 * device id joined with a date, and appends the rows to a bucketed table partitioned by day. The
 * entry point builds the transform from the session, day and input path. It then removes duplicate
 * join keys and passes the DataFrame to the output bucket writer. The auxiliary constructor must
 * set the three fields before returnFinalDataFrame or changeJoinKey runs.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.Dataflow.output
import com.mobvista.train_data_flow.common.utils.SparkOps
import com.mobvista.train_data_flow.entity.Schema
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{lit, udf}

import scala.util.{Failure, Success, Try}

object UhdiiBucket extends Serializable {
  def main(args: Array[String]): Unit = {
    val ss: SparkSession = Dataflow.initSparkSession()
    args match {
      // Any other argument count throws a MatchError.
      case Array(currentDay, inputPath, dmpSaveBasePath) =>
        val bucketNum = 2000
        val coalesceNum = 2000
        val dmpBucketCol = "join_key_A"
        val dmpPartitionByCol = "day"
        val dmpSaveTable = "dev.m_uhdii_bucket"
        // 返回最终DataFrame
        val dmpDF: DataFrame = new UhdiiBucket(ss, currentDay, inputPath).returnFinalDataFrame().dropDuplicates("join_key_A")
        // Appends 2000 buckets on join_key_A, coalesced to 2000, under the day partition.
        val bucketParm = new Dataflow.BucketParm(dmpDF, dmpSaveTable, dmpSaveBasePath, bucketNum, coalesceNum, dmpBucketCol, output.APPEND, Seq(dmpPartitionByCol))
        output.saveAsBucketTable(bucketParm)
    }
  }

}

class UhdiiBucket extends Dataflow {
  var ss: SparkSession = _
  var currentDay: String = _
  var inputPath: String = _

  def this(ss: SparkSession, currentDay: String, inputPath: String) {
    this()
    this.ss = ss
    this.currentDay = currentDay
    this.inputPath = inputPath
  }

  override def returnFinalDataFrame(): DataFrame = {
    // Takes the last slash-separated segment of inputPath, so ".../20191126" gives "20191126".
    val path_date = inputPath.split("\\/")(inputPath.split("\\/").length - 1)
    // Only lines with at least four tab fields reach the parser, and the -1 limit keeps trailing
    // empty fields in the count.
    val rdd = SparkOps.getRddFromTxt(ss.sparkContext, inputPath)
      .filter(_.split("\t", -1).length > 3)
      .map(
        row => {
          // Any row that throws, such as one with fewer than five tab fields, becomes null and is
          // dropped by the filter below.
          try {
            val part = row.split("\t", -1)
            val region = part(0)
            var dev_id: String = part(1)
            var user_his: String = part(2)
            var dmp_tag: String = part(3)
            var install_pkg: String = part(4)
            // Install values shorter than two characters, including empty ones, are stored as
            // "none".
            if (install_pkg.length < 2) install_pkg = "none"
            var devId = dev_id.toLowerCase
            // 路径末段为8位日期时以其为准，否则使用currentDay
            val currentTime = if (path_date.length == 8) path_date else currentDay
            // Lowercased id plus date, e.g. "AbC" and "20191126" give "abc^20191126".
            val join_key_A = devId + "^" + currentTime
            Row(join_key_A, currentTime, dmp_tag, install_pkg)
          }
          catch {
            case e: Exception =>
              null
          }
        }
      ).filter(_ != null)
    val df: DataFrame = ss.sqlContext.createDataFrame(rdd, Schema.DmpUserInfo)
      .withColumn("day", lit(currentDay))
    df
  }

  /**
   * Keeps the text before the first caret and sets currentDay as the date, so "abc^20191125"
   * becomes "abc^" plus currentDay.
   */
  def changeJoinKey = udf(
    (joinKey: String) => {
      // "abc^" splits to one element, so it also yields "0".
      val t = Try {
        joinKey.split("\\^")(1)
      }
      t match {
        case Success(s) => {
          joinKey.split("\\^")(0) + "^" + currentDay
        }
        case Failure(e) => {
          "0"
        }
      }
    }
  )

}
