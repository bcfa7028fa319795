/*
 * Spark job that keeps those user-history rows (device, date, history, DMP tag) whose device and
 * date also appear in one hour of formatted ORC logs, and writes the matches as gzip text. run
 * calls initParm first, because both the path getters and the UDFs read the fields it sets.
 * getDevDF builds distinct log keys of the form "lowercased dev_id^date". getHistoryDevDF builds
 * the same key from the history text, optionally re-keying rows dated two days back, and
 * deduplicates. The log keys are broadcast to an inner join with the history rows.
 */
package com.mobvista.train_data_flow.task.uhdii_old

import com.mobvista.train_data_flow.common.utils.{DateUtils, SparkApp, SparkOps}
import com.mobvista.train_data_flow.entity.Schema
import com.mobvista.train_data_flow.task.utils.SparkUtils
import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

class GenUserHistoryDmpTag extends Serializable {

  private val SS = SparkApp.initSS()
  private val sqlContext: SQLContext = SS.sqlContext
  import sqlContext.implicits._

  var _configName: String = _

  /**
   * Only 0 and 1 are matched in getHistoryDevDF; any other value raises a MatchError there.
   */
  var is_exit: Int = _
  var user_history_action_path : String = _

  /**
   * The first eight characters are used as the day, both in paths and for _yesteryDay, which is
   * one day before that day.
   */
  var _dayhourBefore: String = _
  var _dtBefore: String = _
  var _hour: Int = _
  var _parm: mutable.Map[String, String] = _
  var _base_feature_label_tablename: String = _
  var _yesteryDay: String = _
  var _outputPath: String = _
  var _userHisBasePath : String = _
  var _formatLogPath : String = _

  def initParm(args: Array[String]): Unit = {
    _dayhourBefore = args(0)
    is_exit = args(1).toInt
    user_history_action_path = args(2)
    _configName = "dp_uhdii/GenUserHistoryDmpTag.conf"
    _parm = SparkUtils.parseConfigureLoadFile(_configName, "data_pipeline.base")
    _base_feature_label_tablename = _parm("base_feature_label_tablename")
    _userHisBasePath = _parm("userHisBasePath")
    _formatLogPath = _parm("formatLogPath")
    _dtBefore= _dayhourBefore.substring(0,8)
    _outputPath= _parm("outputPath") + "/" + _dayhourBefore.substring(0,8) + "/" + _dayhourBefore
    println("_outputPath  ===== "+_outputPath)
    _yesteryDay = DateUtils.getDaysBefore(_dtBefore,1)
  }

  /**
    *
    * @param args dayhourBefore、is_exit、user_history_action_path
    */
  def run(args: Array[String]): Unit = {
    initParm(args)

    // 获得日志B并去重
    val devidBC = getDevDF().as("dfB_devid")

    // 读取dfA 并生成ROW，构造DF
    val dfA = getHistoryDevDF().as("dfA")

    // The log-side key set is broadcast to every executor, so it has to stay small enough to fit
    // in memory.
    val filterDevidDFA = dfA.join(broadcast(devidBC), $"dfA.join_key_A" === $"dfB_devid.join_key_B", "inner")
      .drop("join_key_B")

    println("filterDevidDFA count -> " + filterDevidDFA.count())

    // After join_key_B is dropped, each line is join_key_A, history and dmpTag joined by tabs.
    val finalRdd = filterDevidDFA.rdd.map(_.mkString("\t"))

    finalRdd.saveAsTextFile(_outputPath, classOf[GzipCodec])
  }

  def getDevDF():DataFrame = {

    // 读取dfB 日志
    val baseLinePath = _formatLogPath+"/"+_dtBefore+"/"+ _dayhourBefore+"/*"
    val baseDF = sqlContext.read.format("orc").load(baseLinePath)

    println("baseLinePath B ===== " + baseLinePath)

    // 获取B 进行预处理操作
    val dfB = baseDF.filter("campaign_id != '0'")
      .filter(
        """
          |dev_id != '00000000-0000-0000-0000-000000000000' AND
          |dev_id != '0' AND
          |dev_id != '' AND
          |dev_id != 'null' AND
          |(len(dev_id) == 36 OR len(dev_id) == 16)
          |
          """.stripMargin
      )
      .withColumn("dateYMD", parseYesterdayFromRequestID($"extra5"))
      .withColumn("dev_id_lower", lower($"dev_id"))
      .withColumn("join_key_B", concat_ws("^", $"dev_id_lower", $"dateYMD"))

    // Only the keys are needed for the join, and duplicates are removed so the join cannot
    // multiply history rows.
    val devidBC = dfB.select("join_key_B").dropDuplicates()

    devidBC
  }

  def getHistoryDevDF(): DataFrame = {

    println("userHisBasePathList ==========  A " + user_history_action_path)

    // Lines with fewer than three tab-separated fields are discarded before part(1) and part(2)
    // are read.
    val rowRDDA = SparkOps.getRddFromTxt(SS.sparkContext, user_history_action_path)
      .filter(_.trim.split("\t").length >= 3)
      .map(row => {
        val part = row.trim.split("\t")

        val devTimeList = part(0).split("\\^")
        var history = part(1)
        var dmpTag = part(2)

        var devId = ""
        var currentTime = ""

        // For example, "AB^D\th\tt" gives the key "ab^D", while "AB\th\tt" gives "ab^" followed by
        // _yesteryDay.
        if (devTimeList.length >= 2) {
          devId = devTimeList(0).toLowerCase
          currentTime = devTimeList(1)
        } else {
          // 没有时间部分时使用 _yesteryDay
          devId = part(0).toLowerCase
          currentTime = _yesteryDay
        }

        val join_key_A = devId + "^" + currentTime

        Row(join_key_A, currentTime, history, dmpTag)
      })

    // 构造dfA
    val dfA: DataFrame = sqlContext.createDataFrame(rowRDDA, Schema.UserHisDmpTag)

    val before2Date = DateUtils.getDaysBefore(_yesteryDay, 1)

    println("_yesteryDay -> " + _yesteryDay)
    println("before2Date -> " + before2Date)

    /**
      *  1.过滤出dfA 中currentTime = before2Date(前天)的数据
      *  2.通过udf 改变前天的 join_key_A
      *  3.is_exit == 0 时，dfA.union(changeDayDF)
      *    is_exit == 1 时，dfA不做处理
      *  4. dropDuplicates("join_key_A") 主要是去重
      */
    val changeDayDF = dfA.filter(s"currentTime = $before2Date ")
      .withColumn("join_key_A_new", changeJoinKey($"join_key_A"))
      .drop("join_key_A")
      .withColumnRenamed("join_key_A_new", "join_key_A")
      .select("join_key_A", "currentTime", "history", "dmpTag")

    // With 0, rows dated two days back appear twice: once under their own key and once re-keyed to
    // _yesteryDay, so they can match either day of the log.
    val tempDF = is_exit match {
      case 0 => dfA.union(changeDayDF)
      case 1 => dfA
    }

    // One row is kept per key, and the code does not fix which one, so a re-keyed row and an
    // original row with the same key may replace each other.
    val finalDF = tempDF.dropDuplicates("join_key_A")
      .select("join_key_A", "history", "dmpTag")

    finalDF

  }

  /**
    * udf 更改join_key_A中的时间 使之相差一天
    */
  def changeJoinKey: UserDefinedFunction = udf((joinKey: String) => {

    // A key with nothing after the caret, such as "ab^", splits into one element, so it becomes
    // "0".
    Try(joinKey.split("\\^")(1)) match {
      case Success(_) => joinKey.split("\\^")(0) + "^" + _yesteryDay
      case Failure(_) => "0"
    }

  })

  val parseYesterdayFromRequestID: UserDefinedFunction = {
    // Registers the SQL function "len" that getDevDF's filter string uses: null or empty gives 0,
    // otherwise the trimmed length.
    sqlContext.udf.register("len", (str: String) => {
      if (str == null || str.equals("")) {
        0
      } else {
        str.trim.length
      }
    })

    // The first eight characters of extra5 are read as hex to a long, turned into a day, and moved
    // one day back. A null or short value gives "0", so the log key ends in "^0".
    udf((extra5: String) => {
      Try {
        (DateUtils.parseHex2Long(extra5.substring(0, 8)))
      } match {
        case Success(s) => {
          DateUtils.getDaysBefore(DateUtils.parseLongTime2DateYMD(s),1)
        }
        case Failure(_) => {
          "0"
        }
      }
    })
  }
}

object GenUserHistoryDmpTag extends Serializable {

  def main(args: Array[String]): Unit = {
    new GenUserHistoryDmpTag().run(args)
  }

}
