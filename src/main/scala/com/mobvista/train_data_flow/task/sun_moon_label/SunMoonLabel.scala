/*
 * Relabels Kudu rows to sun_moon_label "1" when their extra5 prefix and campaign id appear in
 * hourly install or CPC label files. joinLabel reads 24 hours of Kudu rows still labelled '0',
 * keeps recent rows with no positive CTR or CVR label, keys them, inner-joins them with keys built
 * from the label lines and writes the matches back to Kudu. The tag directory is cleared first,
 * and a _SUCCESS file holding the match count is copied there only when at least one row matched.
 */
package com.mobvista.train_data_flow.task.sun_moon_label

import java.net.URI
import java.text.SimpleDateFormat
import java.util.TimeZone

import com.mobvista.dataflow.Dataflow
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.functions.{col, concat_ws, lit, split}
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import scala.sys.process._

object SunMoonLabel {
  def main(args: Array[String]): Unit = {
    val dayhour = args(0)
    val ss = Dataflow.initSparkSession()
    joinLabel(ss, dayhour)
  }

  def joinLabel(spark: SparkSession, dateHour: String): Unit = {
    val date = dateHour.substring(0, 8)
    //data
    val kuduBeginDate = Dataflow.utils.getDayhourBefore(dateHour, 24)
    val kuduEndDate = dateHour

    val tagDir = f"s3://sample-bucket-a/user_one/m_sys_model/sun_moon_label_tag/$date/$dateHour"

    // Clearing the tag directory first means a rerun that finds no matches leaves no _SUCCESS
    // marker; a failed delete, such as for a missing directory, raises a RuntimeException that is
    // printed and ignored.
    try {
      Seq("bash", "-c", f"hadoop dfs -rm -r $tagDir").!!
    } catch {
      case e: RuntimeException => e.printStackTrace()
    }

    // label
    val installPath = "s3://sample-bucket-b/adn/tracking-v3/install"
    val cpcPath = "s3://sample-bucket-a/dataplatform/DataWareHouse/offline/user_two/m_sys_model/creative3_v2/extract_cpc_label"
    // With a window of 1 the loop runs once, at an offset of 0 hours, so the label paths cover
    // dateHour alone.
    val window = 1
    val sdf: SimpleDateFormat = new SimpleDateFormat("yyyyMMddHH")
    // Parsing and formatting in the same zone lets the round trip in the loop give back the input
    // hour unchanged.
    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"))
    val timestamp = sdf.parse(dateHour).getTime

    val (installPathList, cpcPathList) = (for (i <- 0 until window) yield {
      val labelDateHour = sdf.format(new java.sql.Date(timestamp + i * 3600 * 1000))
      val labelDate = labelDateHour.substring(0, 8)
      val labelYear = labelDateHour.substring(0, 4)
      val labelMonth = labelDateHour.substring(4, 6)
      val labelDay = labelDateHour.substring(6, 8)
      val labelHour = labelDateHour.substring(8, 10)

      (f"$installPath/$labelYear/$labelMonth/$labelDay/*/$labelHour",
        f"$cpcPath/$labelDate/$labelDateHour")
    }).unzip

    val sc = spark.sparkContext
    val fs = FileSystem.get(new URI("s3://sample-bucket-a"), sc.hadoopConfiguration)

    // Install globs are kept as given, but CPC directories are kept only if they exist; empty
    // groups are dropped, so when no CPC directory exists the result is just the install glob,
    // with no trailing comma.
    val labelInputPath = Array(installPathList.mkString(","),
      cpcPathList.filter(t => fs.exists(new Path(t))).mkString(","))
      .filter(_.nonEmpty).mkString(",")

    println(f"dateHour: $dateHour")
    println(f"tagDir: $tagDir")
    println(f"labelInputPath: $labelInputPath")

    //filter
    val columnList = Array("extra5", "campaign_id", "hercules_dev_id", "sun_moon_label")
    // One day before dateHour, in epoch seconds.
    val timeThres = timestamp / 1000 - 86400
    println("kuduBeginDate : " + kuduBeginDate)
    println("kuduEndDate : " + kuduEndDate)

    def filt(timeThres: Long) = {
      import org.apache.spark.sql.functions.udf
        udf((extra5: String, ctrLabel: String, cvrLabel: String) => {
        // first 8 characters of extra5 are a hex-encoded epoch seconds value
        val timeFlag = try {
          // A prefix of "00000064" parses to 100 seconds; a prefix that is not hex makes the row
          // fail the filter.
          java.lang.Long.valueOf(extra5.substring(0, 8), 16) >= timeThres
        }
        catch {
          case _: NumberFormatException => false
        }
        // A label of "1" drops the row, while null or any other value passes.
        val ctrFlag = !Set("1").contains(ctrLabel)
        val cvrFlag = !Set("1").contains(cvrLabel)
        timeFlag && ctrFlag && cvrFlag
      })
    }
    val txtCacheDF = Dataflow.input.kudu(spark, kuduBeginDate, kuduEndDate, columnList:_*)
      .filter("sun_moon_label = '0' ")

    // The key joins the part of extra5 before the first '|' and the campaign id with '_', matching
    // the format the label lines use.
    val dataDF = txtCacheDF
      .filter(col("hercules_dev_id").isNotNull
        && filt(timeThres)(col("extra5"), col("ctr_label"), col("cvr_label")))
      .select(
        concat_ws("_", split(col("extra5"), "\\|")(0), col("campaign_id")).as("key"),
        col("extra5"),
        col("campaign_id"),
        col("unit_id"),
        col("ctr_label"),
        col("cvr_label"),
        col("date"),
        col("day_hour")
      )

    //label
    val labelSchema = StructType(Array(
      StructField("key", StringType, true),
      StructField("ivr_label", StringType, true)
    ))

    val labelDF = spark.createDataFrame(sc.textFile(labelInputPath)
      .map(_.trim.split("\t"))
      .map(line => {
        // Fields 27 and 7 of each tab-split line form the key; every label row carries ivr_label
        // "1".
        val extra5 = line(27)
        val camId = line(7)
        val key = Array(extra5, camId).mkString("_")
        Row(key, "1")
      }), labelSchema)

    // Duplicate keys in the label files repeat the joined rows.
    val resDF = dataDF.join(labelDF, dataDF("key") === labelDF("key"), "inner")
      .select(dataDF("extra5"),
        dataDF("campaign_id"),
        dataDF("unit_id"),
        dataDF("ctr_label"),
        dataDF("cvr_label"),
        dataDF("date"),
        dataDF("day_hour"))
      .withColumn("sun_moon_label", lit("1"))

    //res
    val resDFCnt = resDF.count()
    println(f"resDFCnt: $resDFCnt%d")
    if (resDFCnt > 0) {
      Dataflow.output.saveDFToKudu(spark, resDF)
      // The marker is written to the working directory and then copied beside the tag directory's
      // contents.
      Seq("bash", "-c", f"echo $resDFCnt%d > _SUCCESS").!!
      Seq("bash", "-c", f"aws s3 cp _SUCCESS $tagDir/").!!
    }
  }
}
