/*
 * Builds a training DataFrame from the request log passed in. returnFinalDataFrame calls
 * joinUhdii, which drops blank or flagged requests, then uses UDFs to derive per-campaign rank,
 * package, creative, request and user feature strings, idfa/gaid type codes, a native ad type
 * chosen by SDK version, and week/hour values. Each tab-joined feature string is then split into
 * named columns by Dataflow.utils.expandColumn, using column-name lists read from a parsed config
 * when the object is built, and the result is projected to finalColumn. Most feature UDFs fall
 * back to a fixed "none"-filled default with the expected field count, so every expansion sees the
 * same width. Building the object also registers two SQL functions on the session.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.DateUtils
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

import scala.collection.mutable
import scala.util.control.Breaks

class JoinUhdiiFea(ss: SparkSession,
                   _date: String,
                   vcrmDF: DataFrame,
                   is_exit_ins: Int,
                   install_pathList: String) extends Dataflow {

  private val cam_key_list = Array("", "", "", "")
  private val pkg_key_list = Array("", "", "", "", "")
  private val other_pkg_key_list = Array("", "", "", "")
  private val dev_key_list = Array("", "", "")
  private val adtype_appid_key_list = Array("")
  private val max_pkg_num = 3
  private val default_other_pkg = Array("none", "0", "0", "0")

  // 不同平台sdk基准版本号
  private val android_sdk_version = "8.1.40"
  private val ios_sdk_version = "2.3.0"
  /**
   * The day before the first eight characters of _date; _before2Date is one day earlier still.
   * Both are computed once, when the object is built, so every UDF that reads them shares one
   * reference day.
   */
  private val _yesteryDay = DateUtils.getDaysBefore(_date.substring(0, 8), 1)
  private val _before2Date = DateUtils.getDaysBefore(_yesteryDay, 1)

  /**
   * The Seq fields below are read from this parsed config and name the output columns of each
   * expandColumn call, plus the final projection; their order must match the field order of the
   * strings being expanded.
   */
  private val parm = Dataflow.utils.parseConfig("")
  private var requestColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "requestColumn")
  private val expandColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "expandColumn")
  private var requestFeatureColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "requestFeatureColumn")
  private var PackageFeatureColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "PackageFeatureColumn")
  private var creativeFeatureColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "creativeFeatureColumn")
  private var userActionColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "userActionColumn")
  private val finalColumn: Seq[String] = Dataflow.utils.parseConfigArr(parm, "finalColumn")

  private val uhdiiTable = "dev.m_uhdii_bucket"

  /**
   * True only for a non-null, non-empty request that splits into exactly 28 tab fields; the -1
   * limit keeps trailing empty fields, so "a\t\t" counts as 3.
   */
  val judgeRealtimeLog: UserDefinedFunction = udf((request: String) => {
    var flag = false
    if (request != null && !request.equals("")) {
      val part = request.split("\t", -1)
      if (part.length == 28) {
        flag = true
      }
    }
    flag
  })

  val getDmpTag: UserDefinedFunction = udf((dmp: String) => {
    var dmpTag: String = null
    // Takes the first tab field; Try turns a null dmp into the empty string, and any tag shorter
    // than 2 characters is also reduced to the empty string.
    dmpTag = util.Try(dmp.split("\t")(0)).getOrElse("")
    if (dmpTag.length < 2) {
      dmpTag = ""
    }
    dmpTag
  })

  val getInstallPkg: UserDefinedFunction = udf((dmp: String) => {
    // get install_pkg tag from dmp
    var install_pkg: String = null
    // Takes the second tab field, falling back to "none" when dmp is null, has no second field, or
    // that field is shorter than 2 characters (e.g. "x" gives "none").
    install_pkg = util.Try(dmp.split("\t")(1)).getOrElse("none")
    if (install_pkg.length < 2) {
      install_pkg = "none"
    }
    install_pkg
  })

  val parseYesterdayFromRequestID: UserDefinedFunction = udf((extra5: String) => {
    // get the day before the request day
    util.Try {
      // Reads the first 8 characters as a hex timestamp, turns it into a Y-M-D date and steps back
      // one day; a null or short string or bad hex lands in Failure and yields "0".
      val hex = extra5.substring(0, 8)
      DateUtils.parseHex2Long(hex)
    } match {
      case util.Success(s) => DateUtils.getDaysBefore(DateUtils.parseLongTime2DateYMD(s), 1)
      case util.Failure(e) => "0"
    }
  })

  // register utils UDF
  ss.sqlContext.udf.register("len", (str: String) => {
    // SQL-callable length of the trimmed string; null or empty gives 0, and so does a string made
    // only of spaces.
    if (str == null || str.equals("")) {
      0
    } else {
      str.trim.length
    }
  })

  val concatAAUCPC: UserDefinedFunction = udf((adtype: String, appid: String,
                                               unit_id: String, country: String, pkg: String, cam: String) => {
    var aaucpc: String = null
    // Joins the six values in fixed order with "^", so the key's parts can be recovered by
    // splitting on "^".
    aaucpc = Array(
      adtype,
      appid,
      unit_id,
      country,
      pkg,
      cam).mkString("^")
    aaucpc
  })

  ss.sqlContext.udf.register("changeJoinKey", (joinKey: String) => {
    // Needs at least two "^"-separated parts; keeps the first and replaces everything after it
    // with _yesteryDay, so "a^b^c" becomes "a^" plus that day. A key with no "^" gives "0".
    util.Try(joinKey.split("\\^")(1)) match {
      case util.Success(x) => joinKey.split("\\^")(0) + "^" + _yesteryDay
      case util.Failure(e) => "0"
    }
  })

  override def returnFinalDataFrame(): DataFrame = {
    joinUhdii(vcrmDF)
  }

  /**
   * The order matters: idfa_gaid must exist before idfa and gaid index into it, and sdk_version is
   * coalesced to "none" so changeAdtype never calls contains on null. network_type is filled with
   * "0" before the general "none" fill, because na.fill only touches nulls and would otherwise
   * turn it into "none".
   */
  def joinUhdii(baseDF: DataFrame): DataFrame = {
    import ss.sqlContext.implicits._
    val parseDmpDF = baseDF.filter(!judgeReq($"request"))
      .filter(UserjsonToolong($"request"))
      .withColumn("rank", getRealRank($"campaign_id", $"request"))
      .withColumn("package_feature_column", getPackageFeature($"campaign_id", $"request")).drop("")
      .withColumn("idfa_gaid", idfa_gaid($"platform", $"dev_id"))
      .withColumn("idfa", col("idfa_gaid")(0))
      .withColumn("gaid", col("idfa_gaid")(1))
      .withColumn("ad_type", changeAdtype($"ad_type", coalesce($"sdk_version", lit("none"))))
      .withColumn("", changeWeekHour($"extra5"))
      .withColumn("", col("")(0))
      .withColumn("hour_new", col("")(1))
      .na.fill("none")
      .withColumn("request_feature", getRequestFeature(col("request")))
      .withColumn("creative_feature", getCreativeFeature(col("campaign_id"), col("request")))
      .withColumn("user_column", getUserFeature(col("request")))
      .withColumn("", getDMP(col("user_column")))
      .na.fill("0", Seq("network_type")).na.fill("none")

    // The feature strings are expanded one after another; each step drops its source column and
    // refills nulls with "none", since expansion can leave missing fields as nulls.
    val expandDF =
      Dataflow.utils.expandColumn(ss, parseDmpDF, "", expandColumn, "")
        .drop("").na.fill("none")

    val expandDF_rf = Dataflow.utils.expandColumn(ss, expandDF, "request_feature", requestFeatureColumn, "")
      .drop("request_feature").na.fill("none")

    val expandDF_pf = Dataflow.utils.expandColumn(ss, expandDF_rf, "package_feature_column",
      PackageFeatureColumn, "\t").drop("package_feature_column").na.fill("none")

    val expandDF_cf = Dataflow.utils.expandColumn(ss, expandDF_pf, "creative_feature",
      creativeFeatureColumn, "\t").drop("creative_feature").na.fill("none")

    // Unlike the earlier steps, the request column is kept and only install_pkg gets its nulls
    // filled.
    val expandDF2 = Dataflow.utils.expandColumn(ss, expandDF_cf, "request",
      requestColumn, "\t").na.fill("none", Seq("install_pkg"))

    val finalDF = Dataflow.utils.selectArr(expandDF2, finalColumn)
    finalDF
  }

  def judgeReq: UserDefinedFunction = udf((request: String) => {
    // Used negated in the filter, so rows whose request is null, empty or the literal "none" are
    // dropped.
    request == null || request.equals("") || request.equals("none")
  })

  def judgeDevid: UserDefinedFunction = udf((device_id: String) => {
    // Accepts only ids longer than 10 characters that are not the 16-zero string.
    device_id.length > 10 && (!device_id.equals("")) && (!device_id.equals("00000000")) && (!device_id.equals("0000000000000000"))
  })

  def UserjsonToolong: UserDefinedFunction = udf((request: String) => {
    // Returns false, dropping the row, only when the fourth tab field is exactly the marker text;
    // null requests or ones with fewer than 4 fields are kept.
    var flag = true
    if (request != null && request.split("\t", -1).length >= 4) {
      val s1 = request.split("\t", -1)(3)
      if (s1 == "user json too long, no train") {
        flag = false
      }
    }
    flag
  })

  def getDMP: UserDefinedFunction = udf((request: String) => {

    var result = ""
    val defaultvaule = ""
    if (request == null || request.equals("")) {
      result = defaultvaule
    } else {
      // Takes tab fields 34 through 42, nine in all, and joins them; a request with too few fields
      // gets the default value instead.
      val dmpList = request.split("\t", -1).slice(34, 43)
      if (dmpList.length < 9) {
        result = defaultvaule
      } else {
        result = dmpList.mkString("")
      }

    }
    if (result.split("", -1).length < 9 || result.length < 9) {
      result = defaultvaule
    }
    result
  })

  def getRequestFeature: UserDefinedFunction = udf((request: String) => {

    var result = ""
    val defaultvaule = ""
    try {
      if (request == null || request.equals("")) {
        result = defaultvaule
      } else {
        val sep = ""
        // Uses the second segment of the request and keeps at most its first 10 tab fields; a
        // request with no second segment throws, which the catch turns into the default value.
        val reqList = request.split(sep, -1)(1).split("\t", -1).take(10)
        if (reqList.length < 10) {
          result = defaultvaule
        } else {
          result = reqList.mkString("")
        }
      }
    } catch {
      case e: Exception => result = defaultvaule
    }
    if (result.split("").length < 10 || result.length < 10) {
      result = defaultvaule
    }
    result
  })

  def getCreativeFeature: UserDefinedFunction = udf((cam_id: String, request: String) => {

    var result: String = ""
    // 18 "none" fields, matching a full result: 5 + 9 + 2 + 2 fields from the four creative
    // groups.
    val defaultvaule: String = "none\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone"

    try {
      val outer = new Breaks
      val inner = new Breaks
      val keyword = cam_id + ":"
      if (request == null || request.equals("")) {
        result = defaultvaule
      } else {
        val sep = ""
        // Scans the "|"-separated campaign entries for the first one containing "cam_id:"; this is
        // a substring match, not an exact comparison of ids.
        val camList = request.split(sep, -1)(1).split("\\|", -1)
        outer.breakable {
          for (i <- 0 to camList.length - 1) {
            if (camList(i).contains(keyword)) {
              val tpl_crt_List = camList(i).split(":", -1)
              inner.breakable {
                for (j <- 0 to tpl_crt_List.length - 1) {
                  if (tpl_crt_List(j).contains("")) {
                    val creativeList = tpl_crt_List(j).split("", -1)
                    var creative106_re = "none\tnone\tnone\tnone\tnone"
                    var creative201_re = "none\tnone\tnone\tnone\tnone\tnone\tnone\tnone\tnone"
                    var playable_re = "none\tnone"
                    var endcard_re = "none\tnone"
                    // Each creative element is sorted into a group by its leading four or six
                    // characters, and its fields 1 onward are sliced out; if several elements fall
                    // in one group, the last one wins.
                    for (g <- 0 to creativeList.length - 1) {
                      if (creativeList(g).take(4) == "") {
                        creative106_re = creativeList(g).split("", -1).slice(1, 6).mkString("\t")
                      } else if (creativeList(g).take(4) == "") {
                        creative201_re = creativeList(g).split("", -1).slice(1, 10).mkString("\t")
                      } else if (creativeList(g).take(6) == "") {
                        playable_re = creativeList(g).split("", -1).slice(1, 3).mkString("\t")
                      } else if (creativeList(g).take(6) == "") {
                        endcard_re = creativeList(g).split("", -1).slice(1, 3).mkString("\t")
                      }
                    }
                    result = creative106_re +
                      "\t" + creative201_re + "\t" + playable_re + "\t" + endcard_re
                    // Only the first matching template/creative part and the first matching
                    // campaign entry are used; both break out early.
                    inner.break()
                  }
                }
              }
              outer.break()
            }
          }
        }
      }
    } catch {
      case e: Exception => result = defaultvaule

    }
    // split without -1 drops trailing empty fields, so a result ending in empty fields can count
    // fewer than 18 and be replaced by the default.
    if (result.split("\t").length < 18 || result.length < 18) {
      result = defaultvaule
    }
    result
  })

  def getUserActionFeature: UserDefinedFunction = udf((request: String) => {

    var result: String = ""
    val defaultvalue: String = "none\t" * 6 + "none"
    try {
      if (request == null || request.equals("")) {
        result = defaultvalue
      } else {
        val sep = ""
        // Takes the first segment and accepts it only with exactly 38 tab fields, returning fields
        // 19 through 25, which is 7 values; otherwise the 7-field "none" default.
        val user_list = request.split(sep, -1)(0).split("\t", -1)
        if (user_list.length == 38) {
          result = user_list.slice(19, 26).mkString("\t")
        } else {
          result = defaultvalue
        }
      }
    } catch {
      case e: Exception => result = defaultvalue
    }

    if (result.split("\t", -1).length != 7) {
      result = defaultvalue
    }
    result
  })

  def getUserFeature: UserDefinedFunction = udf((request: String) => {

    var result: String = ""
    val defaultvaule: String = "none\t" * 43 + "none"
    try {
      if (request == null || request.equals("")) {
        result = defaultvaule
      } else {
        val sep = ""
        // Passes the first segment through unchanged when it has exactly 44 tab fields; anything
        // else, or any exception, gives 44 "none" fields.
        val user_list = request.split(sep, -1)(0).split("\t", -1)
        if (user_list.length == 44) {
          result = user_list.mkString("\t")
        } else {
          result = defaultvaule
        }
      }
    } catch {
      case e: Exception => result = defaultvaule
    }
    if (result.split("\t", -1).length < 44 || result.length < 44) {
      result = defaultvaule
    }
    result
  })

  def getRealInstall: UserDefinedFunction = udf((request: String) => {

    var result = "none"
    try {
      val loop = new Breaks
      // Field 27 is split into items, and only the items before the first one containing "_" are
      // kept; with no such item the whole list is kept. A null request or fewer than 28 fields
      // throws and gives "none".
      val pkg_tag_mixList = request.split("\t", -1)(27).split("", -1)
      var index = pkg_tag_mixList.length
      loop.breakable {
        for (i <- 0 to pkg_tag_mixList.length - 1) {
          if (pkg_tag_mixList(i).contains("_")) {
            index = i
            loop.break()
          }
        }
      }
      val resultList = pkg_tag_mixList.take(index)
      result = resultList.mkString("")
    } catch {
      case e: Exception => result = "none"
    }
    if (result.length < 2) {
      result = "none"
    }
    result
  })

  def getRealRank: UserDefinedFunction = udf((cam_id: String, request: String) => {
    // get rank
    val loop = new Breaks
    var result = ""
    val keyword = cam_id + ""
    if (request != null) {
      if (request.contains("")) {
        // Returns the part after the first ":" in the first element that contains the keyword;
        // when none matches, result keeps its starting value.
        val cam_rank_list = request.split("", -1)(1).split("", -1)
        loop.breakable {
          for (i <- 0 to cam_rank_list.length - 1) {
            if (cam_rank_list(i).contains(keyword)) {
              val result_list = cam_rank_list(i).split(":", -1)
              result = result_list(1)
              loop.break()
            }
          }
        }
      } else {
        result = ""
      }
    } else {
      result = ""
    }
    if (result.length < 1) {
      result = ""
    }
    result
  })

  def getPackageFeature: UserDefinedFunction = udf((cam_id: String,
                                                    request: String) => {
    // get package_name feature
    val default_value = "none\t" * 12 + "none"
    val loop = new Breaks
    var result = default_value
    val keyword = cam_id + ":"
    if (request != null) {
      if (request.contains("")) {
        val cam_list = request.split("", -1)(1).split("\\|", -1)
        loop.breakable {
          for (i <- 0 to cam_list.length - 1) {
            if (cam_list(i).contains(keyword)) {
              // ":"-parts 2 through 14 of the first matching entry give 13 fields. An entry with
              // fewer parts, e.g. "5:x:a:b", yields 2 fields and is reset to the default by the
              // check below.
              result = cam_list(i).split(":", -1).slice(2, 15).mkString("\t")
              loop.break()
            }
          }
        }
      } else {
        result = default_value
      }
    } else {
      result = default_value // feature default value
    }
    if (result.split("\t", -1).length < 13 || result.length < 13) {
      result = default_value
    }
    result
  })

  def idfa_type(platform: String, idfa: String): String = {
    var res: String = ""
    // Returns "4" only for an id containing "-" that is not "0", not null, not "null" and has more
    // than two distinct characters; "0000-0000" has just {0,-}, so it gives "0".
    if ("0" == idfa) {
      res = "0"
    } else if (idfa == null || idfa.toSet.size <= 2) {
      res = "0"
    } else if ("null" == idfa) {
      res = "0"
    } else if (idfa.contains("-")) {
      res = "4"
    } else {
      res = "0"
    }
    res
  }

  def idfa_gaid: UserDefinedFunction = udf((platform: String, devid: String) => {

    var idfa: String = ""
    var gaid: String = ""
    // Returns [idfa, gaid]: the first platform check puts the type code in idfa, "android" puts it
    // in gaid, and any other platform leaves both as "none".
    if ("" == platform) {
      idfa = idfa_type(platform, devid)
      gaid = "none"
    } else if ("android" == platform) {
      gaid = idfa_type(platform, devid)
      idfa = "none"
    } else {
      gaid = "none"
      idfa = "none"
    }
    Array(idfa, gaid)
  })

  /**
    * 判断版本是否不低于基准版本
    *
    * @param version      版本号
    * @param version_base 基准版本号
    * @return true or false
    * */
  def is_new_sdkversion(version: String, version_base: String): Boolean = {
    // Left-pads every dot-separated part with zeros to the length of the longest part of version,
    // at least 2, then compares the joined strings. Example: "8.2.5" becomes "080205" and the base
    // "8.1.40" becomes "080140", so the result is true.
    val version_list = version.split("\\.")
    val version_base_list = version_base.split("\\.")
    var max_size = 0
    val version_test_list = mutable.ArrayBuffer[String]()
    val version_base_after_list = mutable.ArrayBuffer[String]()
    var version_str = ""
    var version_base_str = ""
    var size = 0
    var flag = false
    for (v <- version_list) {
      size = v.length
      if (size > max_size) {
        max_size = size
      }
    }
    if (max_size < 2) {
      max_size = 2
    }
    for (v <- version_list) {
      size = v.length
      val range = Range(0, max_size - size)
      //补位
      for (i <- range) {
        version_test_list += "0"
      }
      version_test_list += v
    }
    version_str = version_test_list.mkString("")
    for (v <- version_base_list) {
      size = v.length
      val range = Range(0, max_size - size)
      for (i <- range) {
        version_base_after_list += "0"
      }
      version_base_after_list += v
    }
    version_base_str = version_base_after_list.mkString("")
    if (version_str.compareTo(version_base_str) >= 0) {
      flag = true
    } else {
      flag = false
    }
    flag
  }

  /**
    * 转换ad_type，区分native_image||native_video
    **/
  def changeAdtype: UserDefinedFunction = udf((ad_type: String, sdk_version: String) => {
    var is_new_sdk = false
    var ad_type_new = ""
    var version = ""
    // Only "native" is rewritten. The part after the first "_" of sdk_version must have three dot
    // parts and is compared against the Android or iOS baseline depending on the branch; "x_8.2.0"
    // in the Android branch gives "080200" >= "080140", so "native_video". A missing "_" or
    // version part throws and gives "native_unknown".
    if ("native" == ad_type) {
      if (sdk_version.contains("")) {
        try {
          version = sdk_version.split("_")(1)
          if (version.split("\\.").size == 3) {
            is_new_sdk = is_new_sdkversion(version, android_sdk_version)
            if (is_new_sdk) {
              ad_type_new = "native_video"
            } else {
              ad_type_new = "native_image"
            }
          } else {
            ad_type_new = "native_unknown"
          }
        } catch {
          case e: Exception => ad_type_new = "native_unknown"
        }
      } else if (sdk_version.contains("")) {
        try {
          version = sdk_version.split("_")(1)
          if (version.split("\\.").size == 3) {
            is_new_sdk = is_new_sdkversion(version, ios_sdk_version)
            if (is_new_sdk) {
              ad_type_new = "native_video"
            } else {
              ad_type_new = "native_image"
            }
          } else {
            ad_type_new = "native_unknown"
          }
        } catch {
          case e: Exception => ad_type_new = "native_unknown"
        }
      } else if (sdk_version.contains("")) {
        ad_type_new = "native_image"
      } else {
        ad_type_new = "native_unknown"
      }
    } else {
      ad_type_new = ad_type
    }
    ad_type_new
  })

  def changeWeekHour: UserDefinedFunction = udf((extra5: String) => {
    try {
      // Week comes from the hex timestamp's Y-M-D date, and hour is characters 8–9 of its Y-M-D-H
      // string; any parse failure gives ["none", "none"].
      val timeHex = extra5.substring(0, 8)
      val week = DateUtils.dayOfWeek(DateUtils.parseLongTime2DateYMD(DateUtils.parseHex2Long(timeHex)))
      val weekRemainder = (week + 1) % 7
      val hour = DateUtils.parseLongTime2DateYMDH(DateUtils.parseHex2Long(timeHex)).substring(8, 10)
      Array(week.toString, hour)
    } catch {
      case e: Exception => Array("none", "none")
    }
  })

  def parsedmpTag: UserDefinedFunction = udf((dmp: String) => {
    var dmpTag: String = null
    dmpTag = util.Try(dmp.split("\t")(0)).getOrElse("")
    if (dmpTag != null && dmpTag.isEmpty == false) {

      val tag180 = mutable.ArrayBuffer[String]()
      val tag90 = mutable.ArrayBuffer[String]()
      val tag30 = mutable.ArrayBuffer[String]()
      val pkgSet180 = mutable.Set[String]()
      val pkgSet90 = mutable.Set[String]()
      val pkgSet30 = mutable.Set[String]()
      val tagSet180 = mutable.Set[String]()
      val tagSet90 = mutable.Set[String]()
      val tagSet30 = mutable.Set[String]()
      val testSet = mutable.Set[String]()
      // Only cells with exactly three parts are kept: activation date (dashes removed), package
      // name and tag list.
      val tagcells = dmpTag.split("").filter(_.split("").size == 3)
      for (tagcell <- tagcells) {
        val tagstruct = tagcell.split("")
        val activeDate = tagstruct(0).replaceAll("-", "")
        val pkgName = tagstruct(1)
        val tagstr = tagstruct(2)

        // stats for different periods
        val dayDuration = DateUtils.getDateDurationDay(activeDate, _yesteryDay)
        if (dayDuration >= 0 && dayDuration < 180) {
          for (tag <- tagstr.split("")) {
            tag180 += tag
            pkgSet180 += pkgName
            tagSet180 += tag
          }
        }
        if (dayDuration >= 0 && dayDuration < 90) {
          for (tag <- tagstr.split("")) {
            tag90 += tag
            pkgSet90 += pkgName
            tagSet90 += tag
          }
        }
        if (dayDuration >= 0 && dayDuration < 30) {
          for (tag <- tagstr.split("")) {
            tag30 += tag
            pkgSet30 += pkgName
            tagSet30 += tag
          }
        }

      }
      val tag180Top3 = getTagTop3(tag180.toArray)
      val tag90Top3 = getTagTop3(tag90.toArray)
      val tag30Top3 = getTagTop3(tag30.toArray)
      // Nine values in order: top-3 tags for the 180, 90 and 30 day windows, then distinct package
      // counts and distinct tag counts for each window; a missing tag field gives nine "none".
      val str = Array(tag180Top3, tag90Top3, tag30Top3, pkgSet180.size, pkgSet90.size, pkgSet30.size,
        tagSet180.size, tagSet90.size, tagSet30.size)
      str.mkString("")
    } else {
      val str = Array("none", "none", "none", "none", "none", "none", "none", "none", "none")
      str.mkString("")
    }

  })

  // get dmp tag top3
  def getTagTop3(taglist: Array[String]): String = {
    var tagTop3: String = null
    val tagCntMap = reduceByKey(taglist.map((_, 1)))
    // Sorts by count descending, with ties broken by tag in descending order, because the reversed
    // ordering covers the whole (count, tag) pair. Example: ["a","b","b"] gives b, a, then "-" as
    // padding.
    val sortMap = tagCntMap.toSeq.sortBy(r => (r._2, r._1))(implicitly[Ordering[(Int, String)]].reverse)

    var topArr: mutable.Buffer[String] = sortMap.map(_._1).toArray.toBuffer
    if (topArr.size >= 3) {
      topArr = topArr.take(3)
    } else {
      while (topArr.size < 3) {
        topArr = topArr :+ "-"
      }
    }
    tagTop3 = topArr.mkString("")
    tagTop3
  }

  // user defined reduceByKey function
  def reduceByKey[K, V](collection: Traversable[(K, V)])(implicit num: Numeric[V]): Map[K, V] =
    // Groups pairs by key and sums their values using Numeric; (a,1),(a,1),(b,1) gives a→2 and
    // b→1.
    collection.groupBy(_._1).map { case (group: K, traversable) => traversable.reduce { (a, b) => (a._1, num.mkNumericOps(a._2) + b._2) } }

  def changeJoinKey: UserDefinedFunction = udf((joinKey: String) => {
    // Same rewrite as the SQL function registered above, but as a column UDF: at least two "^"
    // parts keep the first and append _yesteryDay, otherwise "0".
    util.Try(joinKey.split("\\^")(1)) match {
      case util.Success(x) => joinKey.split("\\^")(0) + "^" + _yesteryDay
      case util.Failure(e) => "0"
    }
  })
}
