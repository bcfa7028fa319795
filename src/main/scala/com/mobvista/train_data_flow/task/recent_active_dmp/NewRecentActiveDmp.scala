/*
 * Builds a daily table of recently active devices from ORC input and tags each device and region
 * with the systems that saw it recently. Rows first pass a 13-day check on update_date. Fields in
 * the ext_data JSON then set two flags per row: an M flag (dev tag, ranker strategy, region list
 * and M last date) and a DSP flag (dev tag and DSP last date). regionStr2Arr turns the flags into
 * region rows for explode, and mergeSystem labels each row M, DSP or both. Every date check goes
 * through CompareWithTimeInterval, and the result is saved as ORC into the Hive partition for the
 * given day.
 */
package com.mobvista.train_data_flow.task.recent_active_dmp

import com.alibaba.fastjson.JSON
import com.mobvista.dataflow.Dataflow
import java.text.SimpleDateFormat
import org.apache.commons.lang.StringUtils
import org.apache.spark.sql.functions._
import org.apache.spark.sql.SparkSession
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object NewRecentActiveDmp extends Serializable {
  def main(args: Array[String]): Unit = {
    new NewRecentActiveDmp(args).run()
  }
}

class NewRecentActiveDmp(args: Array[String]) extends Serializable{
  def run(): Unit = {
    // Exactly three arguments are expected; any other count fails with a MatchError before Spark
    // starts.
    val Array(currentDate, inputPath, ouputPath) = args
    val all_latest_time_window: Int = 13
    // M uses a zero-day window, while the overall and DSP checks use 13 days, all passed through
    // CompareWithTimeInterval.
    val m_latest_time_window: Int = 0
    val dsp_latest_time_window: Int = 13
    val ss: SparkSession = Dataflow.initSparkSession()
    import ss.implicits._

    val df = ss.read.orc(inputPath)

    val parseJsonDF = df.select($"device_id", $"device_type", $"platform", $"update_date",
      get_json_object($"ext_data", "$.m.dev_tag").as("m_dev_tag"),
      get_json_object($"ext_data", "$.m.strategy").as("m_strategy"),
      get_json_object($"ext_data", "$.m.region").as("m_region_list"),
      get_json_object($"ext_data", "$.m.last_date").as("m_update_time"),
      get_json_object($"ext_data", "$.dsp.dev_tag").as("dsp_dev_tag"),
      get_json_object($"ext_data", "$.dsp.last_date").as("dsp_update_time"),
      get_json_object($"ext_data", "$.dsp.region").as("dsp_region_list"),
      $"tags")
      .filter(filterAllLatestTime($"update_date", lit(currentDate), lit(all_latest_time_window)))
      .withColumn("region", explode(regionStr2Arr(col("m_region_list"),
        fiterMSystem($"m_region_list", lit(currentDate), $"m_update_time", lit(m_latest_time_window), $"m_dev_tag", $"m_strategy"),
        fiterDspSystem(lit(currentDate), $"dsp_update_time", lit(dsp_latest_time_window), $"dsp_dev_tag"))))
      .withColumn("system", mergeSystem(col("region"), col("m_region_list"),
        fiterMSystem($"m_region_list", lit(currentDate), $"m_update_time", lit(m_latest_time_window), $"m_dev_tag", $"m_strategy"),
        fiterDspSystem(lit(currentDate), $"dsp_update_time", lit(dsp_latest_time_window), $"dsp_dev_tag")))
      .withColumnRenamed("device_id", "devid")
      .select(col("devid"), col("device_type"), col("platform"), col("tags"), col("region"), col("system"))
      .coalesce(3000)

    val saveHiveName = "dev.recent_active_dmp_new"
    val saveHivePartition = "day=" + currentDate

    Dataflow.output.saveDFAsOrcOnHive(ss, parseJsonDF, ouputPath, saveHiveName, saveHivePartition)
  }

  def filterM(m_region_list: String, m_update_time: String, currentDate: String,
              m_timeInterval: Int, m_strategy: String, m_dev_tag: String): Boolean = {
    var isMstrategy: Boolean = false
    // Every condition must hold before the strategy JSON is parsed; a null strategy or a dev tag
    // other than "1" gives false.
    if (m_strategy != null && m_dev_tag == "1" && StringUtils.isNotBlank(m_region_list)
      && CompareWithTimeInterval(m_update_time, currentDate, m_timeInterval)) {
      val strategyList = JSON.parseArray(m_strategy).toArray()
      // Any strategy element whose text contains the ranker name sets the flag; later elements
      // cannot clear it.
      for (strategy <- strategyList if strategy.toString.contains("MNormalAlphaModelRanker")) {
        isMstrategy = true
      }
    }
    isMstrategy
  }

  def filterDSP(dsp_update_time: String, currentDate: String, dsp_timeInterval: Int, dsp_dev_tag: String): Boolean = {
    // DSP accepts dev tag "0" or "1"; any other value, null included, gives false.
    if (dsp_dev_tag == "1" || dsp_dev_tag == "0") {
      if (CompareWithTimeInterval(dsp_update_time, currentDate, dsp_timeInterval)) true
      else false
    } else false
  }

  val filterAllLatestTime = udf((update_date: String, currentDate: String, timeInterval: Int) => {
    CompareWithTimeInterval(update_date, currentDate, timeInterval)
  })
  val fiterMSystem = udf((m_region_list: String, currentDate: String, m_update_time: String,
                          m_timeInterval: Int, m_dev_tag: String, m_strategy: String) => {
    filterM(m_region_list, m_update_time, currentDate, m_timeInterval, m_strategy, m_dev_tag)
  })
  val fiterDspSystem = udf((currentDate: String, dsp_update_time: String,
                            dsp_timeInterval: Int, dsp_dev_tag: String) => {
    filterDSP(dsp_update_time, currentDate, dsp_timeInterval, dsp_dev_tag)
  })

  val regionStr2Arr = udf((mRegion: String, mFlag: Boolean, dspFlag: Boolean) => {
    // The HashSet drops duplicate regions, so each distinct region yields one exploded row, in no
    // fixed order.
    val res = new mutable.HashSet[String]()
    if (mRegion != null && mFlag) {
      val regionArr = JSON.parseArray(mRegion).toArray()
      for (region <- regionArr) {
        res.add(region.toString)
      }
    } else if (dspFlag) {
      // The single empty-string region lets a DSP-only device survive explode as one row.
      res.add("")
    }
    res.toArray
  })

  // DSP is attached only to the row of the first M region, or to every row when M is not set
  val mergeSystem = udf((mRegion: String, m_region_list: String, mFlag: Boolean, dspFlag: Boolean) => {
    val regionRes = new ArrayBuffer[String]()
    if (m_region_list != null && mFlag) {
      val regionArr = JSON.parseArray(m_region_list).toArray()
      for (region <- regionArr) {
        regionRes.append(region.toString)
      }
    }
    regionRes.toArray

    val res = new ArrayBuffer[String]()
    if (mFlag) {
      res.append("M")
    }
    // Example: with list ["us","eu"] and both flags set, the us row gets "M,DSP" and the eu row
    // gets "M"; with only the DSP flag, the row gets "DSP".
    if (dspFlag && (mFlag == false || (mFlag && regionRes(0) == mRegion))) {
      res.append("DSP")
    }

    res.mkString(",")
  })

  /**
   * Dates are compared as yyyyMMdd strings, whose lexicographic order matches calendar order.
   */
  def CompareWithTimeInterval(startTime: String, endTime: String, timeInterval: Int): Boolean = {
    var startTimeFormat: String = ""
    val inputTimeFormat = new SimpleDateFormat("yyyy-MM-dd")
    val outputTimeFormat = new SimpleDateFormat("yyyyMMdd")
    try {
      val parseDate = inputTimeFormat.parse(startTime)
      startTimeFormat = outputTimeFormat.format(parseDate)
    } catch {
      // A parse failure is swallowed, so the comparison below uses the initial value of
      // startTimeFormat.
      case _: Exception =>
    }
    if (Dataflow.utils().getDayBefore(endTime, timeInterval) <= startTimeFormat) true else false
  }
}
