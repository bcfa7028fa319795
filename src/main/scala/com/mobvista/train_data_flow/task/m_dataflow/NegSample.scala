/*
 * Builds one hour's impression data labeled with installs. Log rows that are neither click nor
 * conversion positives are keyed by the first pipe-separated part of extra5 plus campaign id. They
 * are then left-joined to install records for the given hour and the next two hours.
 * returnFinalDataFrame runs the steps in order: impressions, installs, join, then downsampling of
 * the negatives through the UDF.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import java.net.URI
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.TimeZone

import com.mobvista.dataflow.Dataflow
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._

class NegSample(ss: SparkSession, formatlogDF: org.apache.spark.sql.DataFrame, dateHour: String) extends Dataflow {
  override def returnFinalDataFrame(): org.apache.spark.sql.DataFrame = {
    import ss.implicits._
    val impressionFD = getImpressionDF(formatlogDF)
    val installDF = getInstallDF()
    val joinDF = getJoinDF(impressionFD, installDF)
    // The UDF returns null for rows to drop, so comparing to "1" removes them; the helper flag
    // column is dropped afterwards.
    val finalDF = joinDF.withColumn("filter_flag", genNegSampleLabel()(col("ivr_label"), col("ad_type")))
      .filter($"filter_flag" === "1")
      .drop("filter_flag")
    finalDF
  }

  // Keeps installs and most ad types; native, appwall and missing ad types are sampled at about 1%
  def genNegSampleLabel(): org.apache.spark.sql.expressions.UserDefinedFunction = udf((ivrLabel: String, adType: String) => {
    // Only the prefix before the first underscore is compared, so "native_video" counts as
    // "native"; a null ad type becomes "".
    val adTypeHead = if (adType != null) adType.split("_")(0) else ""
    if (ivrLabel == "1") "1"
    else if ((adTypeHead == "native") || (adTypeHead == "appwall") || (adType == "NULL") || (adType == null)) {
      // Null or literal "NULL" ad types are always dropped; others survive when nextInt(100)
      // returns 0, so results differ from run to run.
      if ((adType != null) && (adType != "NULL") && (scala.util.Random.nextInt(100) == 0)) "1"
      else null
    }
    else "1"
  })

  def getInstallDF(): org.apache.spark.sql.DataFrame = {
    import ss.implicits._
    val fs = FileSystem.get(new URI("oss://data-bucket.example"), ss.sparkContext.hadoopConfiguration)
    val (installPathList, cpcPathList) = {
      val installPath = "oss://data-bucket.example/mob-ad/adn/tracking-v3/install"
      val cpcPath = "oss://data-bucket.example/dataplatform/DataWareHouse/offline/analyst/m_sys_model/creative3_v2/extract_cpc_label/"
      val window = 3
      val sdf = new SimpleDateFormat("yyyyMMddHH")
      sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"))
      // dateHour must match yyyyMMddHH or parse throws.
      val timestamp = sdf.parse(dateHour).getTime
      (0 until window).map(i => {
        // Offsets are added to epoch milliseconds, so hours roll over day and month boundaries
        // correctly.
        val labelDateHour = sdf.format(new Date(timestamp + i * 3600 * 1000))
        val labelDate = labelDateHour.substring(0, 8)
        val labelYear = labelDateHour.substring(0, 4)
        val labelMonth = labelDateHour.substring(4, 6)
        val labelDay = labelDateHour.substring(6, 8)
        val labelHour = labelDateHour.substring(8, 10)
        ("%s/%s/%s/%s/*/%s".format(installPath, labelYear, labelMonth, labelDay, labelHour),
          "%s/%s/%s".format(cpcPath, labelDate, labelDateHour))
      }).unzip
    }
    // Only existing CPC paths are kept; install paths are passed unchecked.
    val realCpcPathList = cpcPathList.filter(p => fs.exists(new Path(p)))
    val labelInputPath = if (realCpcPathList.nonEmpty) {
      installPathList.mkString(",") + "," + realCpcPathList.mkString(",")
    } else {
      installPathList.mkString(",")
    }

    println(f"labelInputPath: $labelInputPath")

    val installDF = ss.sparkContext.textFile(labelInputPath)
      .map(line => {
        val lineSplit = line.trim.split("\t")
        // Each line needs at least 28 tab-separated fields; shorter lines throw inside the Spark
        // task.
        val extra5 = lineSplit(27)
        val camId = lineSplit(7)
        (extra5 + "_" + camId, "1")
      })
      .toDF("key_install", "install_label")
    installDF
  }

  def getImpressionDF(formatlogDF: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    import ss.implicits._
    val impressionDF = formatlogDF.filter("ctr_label != 1 and cvr_label !=1")
      .withColumn("key_imp", concat_ws("_", split($"extra5", "\\|")(0), $"campaign_id"))
    impressionDF
  }

  def getJoinDF(impressionDF: org.apache.spark.sql.DataFrame, installDF: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    import ss.implicits._
    // Left outer keeps unmatched impressions, whose null install_label yields ivr_label "0".
    val joinDF = impressionDF.join(installDF, $"key_imp" === $"key_install", "leftouter")
      .withColumn("ivr_label", when($"install_label" === "1", "1").otherwise("0"))
      .dropDuplicates("key_imp")
      .drop("key_imp", "key_install", "install_label")
    joinDF
  }
}
