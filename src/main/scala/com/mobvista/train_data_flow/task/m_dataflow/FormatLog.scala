package com.mobvista.train_data_flow.task.m_dataflow

import com.alibaba.fastjson.JSON
import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.DateUtils
import com.mobvista.train_data_flow.entity.Schema
import com.mobvista.train_data_flow.task.utils.Md5Utils
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

import scala.collection.mutable.ArrayBuffer

class FormatLog(ss: SparkSession, currentDate: String, crtPathLst: Array[String]) extends Dataflow {

  val _m201_fmd5_path = "oss://bucket.example/user/m_sys_model/creative_optimize/offline_data_realtime/creative_md5_4realtime.dat"
  val m201_md5_map: Broadcast[scala.collection.Map[String, String]] = ss.sparkContext.broadcast(ss.sparkContext.textFile(_m201_fmd5_path).map(line => {
    val fields = line.trim.split("\t")
    val creative_201_id = fields(0)
    val md5_short = fields(1)
    (creative_201_id, md5_short)
  }).collectAsMap())

  val Array(crtMd5Path, thirdPartyPath) = crtPathLst

  val crtMd5MapBC: Broadcast[scala.collection.Map[String, String]] = ss.sparkContext.broadcast(ss.sparkContext.textFile(crtMd5Path, 10)
    .map(line => {
      val lineSplit = line.trim.split("\t")
      val creativeId = lineSplit(0)
      val md5 = lineSplit(1).split("\\|")(0)
      (creativeId, md5)
    }).collectAsMap())

  val thirdPartyMapBC: Broadcast[scala.collection.Map[String, String]] = ss.sparkContext.broadcast(ss.sparkContext.textFile(thirdPartyPath)
    .map(line => {
      val lineSplit = line.trim.split("\t")
      val camId = lineSplit(0)
      val thirdParty = lineSplit(1)
      (camId, thirdParty)
    }).collectAsMap())

  ss.udf.register("udfFilterOnlyImpression", udfFilterOnlyImpression _)

  override def returnFinalDataFrame(): DataFrame = {
    val impressionDF = getImpressionDF()
    val onlyImpressionDF = getOnlyImpressionDF()
    val unionDF = impressionDF.union(onlyImpressionDF)
        .repartition(800)
    val schema = Schema.LOG_SCHEMA.fields.map(_.name)
    val expandTrackingDF  = Dataflow.utils.expandColumn(ss, unionDF, "tracking", schema, "\u0005").filter("filter_sign='1'")
        .drop("tracking")
        .drop("filter_sign")
        .na.fill("none")
    expandTrackingDF
  }

  def request_change: UserDefinedFunction = udf((request: String) => {
    val sep = "\tuser_end\u0002"
    val parts = request.split(sep, -1)
    val user_list = parts(0).split("\t", -1)
    var res: String = request
    var part: String = ""
    if (user_list.length == 44) {
      if (parts.length > 2) {
        part = parts.slice(1, parts.length).mkString(sep)
        res = user_list.slice(0, 26).mkString("\t") + "\t" + user_list.slice(32, 44).mkString("\t") + sep + part
      }
      else if (parts.length == 2) {
        part = parts(1)
        res = user_list.slice(0, 26).mkString("\t") + "\t" + user_list.slice(32, 44).mkString("\t") + sep + part
      } else {
        res = user_list.slice(0, 26).mkString("\t") + "\t" + user_list.slice(32, 44).mkString("\t")
      }
    }
    res
  })

  def filterRequest: UserDefinedFunction = udf((devId_request: String) => {
    var re = ""
    var dmp_info, request_campaign_info: String = ""
    val partlist = devId_request.split("\u0006", -1)
    val device_id = partlist(0)
    val request = partlist(1)
    val android_id_flag = partlist(2)
    if (device_id.length > 10 && !Seq("00000000-0000-0000-0000-000000000000", "00000000", "0000000000000000").contains(device_id)) {
      request
    } else if (android_id_flag != "1") {
      if (request == null) {
        re = ""
      } else {
        var sep = "\tuser_end\u0003"
        if (request.contains("\tuser_end\t"))
          sep = "\tuser_end\t"
        else if (request.contains("\tuser_end\u0002"))
          sep = "\tuser_end\u0002"
        if (request.split(sep, -1).length == 1)
          re = ""
        else {
          var part = request.split(sep, -1)
          dmp_info = part(0)
          request_campaign_info = part(1)
          re = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + sep + request_campaign_info
        }
      }
      re
    } else {
      request
    }
  })

  def getImpressionDF(): DataFrame = {
    val dateYMD = currentDate.substring(0, 8)
    val sqlExpress =
      s"select logtype,tracking,request from generate_train_data_oss.get_cassandra_feature where day='$dateYMD' and dayhour='$currentDate' and logtype<>'only_impression'"
    val impressionDF = ss.sql(sqlExpress).withColumn("tracking", udfParseImpressionTracking(col("tracking"), col("logtype")))
        .filter("tracking is not null").drop("logtype")
    impressionDF
  }

  def udfFilterOnlyImpression(tracking: String): Boolean = {
    try {
      val list = tracking.split("\t")
      val extra20 = list.lift(58)
      if (list.length >= 40 && extra20 != None && extra20 != Some("")) {
        true
      } else {
        false
      }
    } catch {
      case e: Exception => {
        false
      }
    }
  }

  def getOnlyImpressionDF(): DataFrame = {
    val dateYMD = currentDate.substring(0, 8)
    val sqlExpress =
      s"select tracking,request from generate_train_data_oss.get_cassandra_feature where day='$dateYMD' and dayhour='${currentDate}' and logtype='only_impression' "
    println("sqlExpress : " + sqlExpress)
    val onlyImpressionDF = ss.sql(sqlExpress)
        .filter("udfFilterOnlyImpression(tracking)=true")
        .withColumn("tracking", udfParseExtra20(col("tracking")))
        .withColumn("tracking", explode(col("tracking")))
        .filter("tracking is not null")
        .withColumn("tracking", udfParseOnlyImpressionTracking(col("tracking")))

    onlyImpressionDF
  }

  def udfParseExtra20: UserDefinedFunction = udf((tracking: String) => {
    val arr = new ArrayBuffer[String]()
    val resList = new ArrayBuffer[String]()
    val list = tracking.split("\t")
    val extra20 = list(58).trim.split("\\],\\[").map(_.replaceAll("\\[|\\]", "").trim())
    extra20.withFilter(_.split(",").length >= 3).foreach(i => {
      val iList = i.split(",").map(_.replaceAll("\\\"", ""))
      val campaign_id = iList(0)
      val adv_id = iList(1)
      val offer_type = iList(2)
      if (!"99".equals(offer_type)) {
        list.update(6, adv_id)
        val str = campaign_id + "\t" + adv_id + "\t" + list.mkString("\t")
        resList += str
      }
    })
    resList.toArray[String]
  })

  def getCtrLabel(log_type: String): String = {
    if (log_type.contains("click")) "1" else "0"
  }

  def getCvrLabel(log_type: String): String = {
    if (log_type == "install") "1" else "0"
  }

  def udfParseOnlyImpressionTracking: UserDefinedFunction = udf((tracking: String) => {
    val g_log_type = "only_impression"
    val list = tracking.split("\t")
    val campaign_id = list(0)
    val adv_id = list(1)
    val oriList = list.drop(2).mkString("\t")
    try {
      parseSingleFeature(oriList, g_log_type, campaign_id, adv_id)
    } catch {
      case e: Exception => null
    }
  })

  def udfParseImpressionTracking: UserDefinedFunction = udf((tracking: String, g_log_type: String) => {
    val campaign_id = ""
    val adv_id = ""
    parseSingleFeature(tracking, g_log_type, campaign_id, adv_id)
  })

  def parseSingleFeature(str: String, g_log_type: String, campaign_id: String, adv_id: String): String = {

    try {
      val x = str.split("\t")

      val ctr_label = getCtrLabel(g_log_type)
      val cvr_label = getCvrLabel(g_log_type)

      val week = DateUtils.dayOfWeek(x(0)).toString
      val hour = x(1).substring(0, 2)

      val publisher_id = x(3)
      val app_id = x(4)
      val unit_id = x(5)
      val advertiser_id = if ("0".equals(x(6).trim)) "" else x(6)
      val campaignId = if ("only_impression".equals(g_log_type)) campaign_id else x(7)
      val scenario = x(9)
      val ad_type = x(10)
      val image_size = if ("0".equals(x(11))) "" else x(11)

      val platform = x(13)
      // dev_id
      val dev_id_v1 = platform match {
        case "ios" => x(43)
        case "android" => x(42)
        case _ => "-1"
      }
      val devIdReg = """^0*$""".r
      val android_id = x(37)
      var android_id_flag = "0"
      if (platform.equals("android")) {
        if (devIdReg.findFirstMatchIn(android_id).isDefined) {
          android_id_flag = "0"
        } else {
          android_id_flag = "1"
        }
      }

      var dev_id = ""
      var new_id_flag = "0"
      val zeroUuid = "00000000-0000-0000-0000-000000000000"
      val zero8 = "00000000"
      val zero16 = "0000000000000000"
      if (platform.equals("ios")) {
        if (dev_id_v1.length < 10 || dev_id_v1.equals(zeroUuid) || dev_id_v1.equals(zero8) || dev_id_v1.equals(zero16)) {
          if (x(117) != "," && x(117).indexOf(",") >= 0 &&
            (x(117).split(",", -1)(0).length > 0 || x(117).split(",", -1)(1).length > 0)) {
            val sysid = x(117).split(",", -1)
            val system_id = sysid(0)
            val back_id = sysid(1)
            if (system_id.length != 0) {
              dev_id = system_id
              new_id_flag = "1"
            } else if (back_id.length != 0) {
              dev_id = back_id
              new_id_flag = "1"
            }
          } else {
            dev_id = dev_id_v1
            new_id_flag = "0"
          }
        } else {
          dev_id = dev_id_v1
          new_id_flag = "0"
        }
      } else if (platform.equals("android")) {
        if (dev_id_v1.length < 10 || dev_id_v1.equals(zeroUuid) || dev_id_v1.equals(zero8) || dev_id_v1.equals(zero16)) {
          if (devIdReg.findFirstMatchIn(x(35)).isDefined) {
            if (android_id_flag.equals("1")) {
              dev_id = android_id
              new_id_flag = "0"
            } else {
              if (x(117) != "," && x(117).indexOf(",") >= 0 &&
                (x(117).split(",", -1)(0).length > 0 || x(117).split(",", -1)(1).length > 0)) {
                val sysid = x(117).split(",", -1)
                val system_id = sysid(0)
                val back_id = sysid(1)
                if (system_id.length != 0) {
                  dev_id = system_id
                  new_id_flag = "1"
                } else if (back_id.length != 0) {
                  dev_id = back_id
                  new_id_flag = "1"
                }
              } else {
                dev_id = dev_id_v1
                new_id_flag = "0"
              }
            }
          } else {
            dev_id = x(35)
            new_id_flag = "1"
          }
        } else {
          dev_id = dev_id_v1
          new_id_flag = "0"
        }
      }
      new_id_flag = new_id_flag + "_" + dev_id_v1

      val os_version = x(14)
      val sdk_version = if ("0".equals(x(15))) "" else x(15)
      val device_model = if ("0".equals(x(16))) "" else x(16).toLowerCase

      val orientation = x(18)
      val country_code = x(19).toLowerCase
      val language = if ("0".equals(x(20))) "" else x(20)
      val network_type = x(21)
      val mcc_mnc = if ("0".equals(x(22))) "" else x(22)
      val campaigns = x(24)
      val extra3 = x(25)
      val extra5 = x(27) + "|" + extra3
      val extra9 = x(31)
      val redu = x(39)
      val app_version = if (x(44).split("\u0002").length > 1) "none" else x(44)
      val device_brand_infer = inferBrandFromModel(x(45), device_model)
      val device_brand = if ("0".equals(device_brand_infer)) "none" else device_brand_infer
      val city_code = x(50)
      val ext_nativeVideo = x(65)

      val change_type = x(76)
      val extAlgo = try {
        val extAlgoSplit = x(92).split(";")(0).split(",")
        if (extAlgoSplit.length >= 23) {
          extAlgoSplit
        } else {
          (0 to 22).map(_ => "null").toArray
        }
      } catch {
        case _: IndexOutOfBoundsException => (0 to 22).map(_ => "null").toArray
      }

      val templateGroup = extAlgo(14)
      val videoTemplate = extAlgo(15)
      val endcardTemplate = extAlgo(16)
      val minicardTemplate = extAlgo(17)

      val allowPlayable = if (Seq("0", "1").contains(extAlgo(10))) extAlgo(10) else "null"
      val ext_playable = x(81)
      val extPlayable = if (Seq("0", "1", "2", "3").contains(extAlgo(12))) {
        extAlgo(12)
      } else if (Seq("0", "1", "2", "3").contains(ext_playable)) {
        ext_playable
      } else if (ext_playable.length == 5) {
        ext_playable(2)
      } else "null"

      val videoEndType = if (Seq("2", "6").contains(extAlgo(11))) extAlgo(11) else if (ext_playable.length == 5) ext_playable(4) else "null"

      val extStats = x(63)

      val m = try {
        JSON.parseObject(extStats).getJSONObject("value").getJSONObject("creative").getJSONArray("group_list").toArray().
          map(jStr => {
            val js = JSON.parseObject(jStr.toString)
            (js.getString("creative_type"), js.getString("adn_creative_id"))
          }).toMap
      } catch {
        case _: Exception => Map[String, String]()
      }

      val m201_creative_id = m.getOrElse("201", "null")
      val m201_md5_short = m201_md5_map.value.getOrElse(m201_creative_id, "null")
      val endcardId = m.getOrElse("50002", "null")
      val playableId = m.getOrElse("61002", "null")

      val endcardMd5 = crtMd5MapBC.value.getOrElse(endcardId, "null")
      val playableMd5 = crtMd5MapBC.value.getOrElse(playableId, "null")

      val isCreative3 = extAlgo(13)
      val isFullScreen = extAlgo(22)

      val extModel = x(107).trim.toLowerCase
      val inferExtBrand = inferBrandFromModel(x(106), extModel)
      val ignArr = Array("", "0", "none", "null")
      val extBrand = if (ignArr.contains(inferExtBrand) && !ignArr.contains(device_brand)) device_brand else inferExtBrand

      val thirdParty = thirdPartyMapBC.value.getOrElse(campaignId, "s2s")

      // Add placement id
      var placementId = "0"
      if (x.length > 142) {
        placementId = x(142).trim
      }
      // key
      val key = extra5 + campaignId + unit_id
      val md5 = Md5Utils.str32Md5(key)

      var filter_sign = "1"
      val letter_pattern = """^[a-zA-Z]+$""".r
      if (x.length < 40 ||
        !extra3.contains("MNormalAlphaModelRanker") ||
        letter_pattern.findAllIn(country_code).isEmpty ||
        ("install".equals(g_log_type) && ("2".equals(extra9) || "2".equals(redu)))
        || ("install".equals(g_log_type) && Set("server_clever_m", "server_clever_mp", "server_clever_sa").contains(scenario))
        || "0".equals(ad_type)
        || ("only_impression".equals(g_log_type) && !ad_type.contains("wall"))
        || ("impression".equals(g_log_type) && "native".equals(ad_type) && "3".equals(ext_nativeVideo))
        || "0".equals(campaignId)) {
        filter_sign = "0"
      }

      var bid_type = "-1"
      if (x.length >= 93) {
        val algo = x(92)
        val algo_list: Array[String] = algo.split(",")
        if (algo_list.length >= 7) {
          bid_type = algo_list(6)
        }
      }
      var price = try {
        x(92).split(",")(2)
      } catch {
        case _: Exception => "-1"
      }
      var estimate_ivr = try {
        x(92).split(",")(3)
      } catch {
        case _: Exception => "-1"
      }
      var cost_type = try {
        x(89).split(",")(3).substring(0, 1)
      } catch {
        case _: Exception => "-1"
      }

      // max_floor
      var max_floor = try {
        x(92).split(",")(7)
      } catch {
        case _: Exception => "-1"
      }
      // trynew_type
      var trynew_type = try {
        x(92).split(",")(8)
      } catch {
        case _: Exception => "-1"
      }
      // server_ip
      var server_ip = try {
        x(92).split(",")(9)
      } catch {
        case _: Exception => "-1"
      }

      // trynew_creative
      var trynew_creative = try {
        x(92).split(",")(20)
      } catch {
        case _: Exception => "-1"
      }

      val arr = Array[Any](
        key, filter_sign, g_log_type, ctr_label, cvr_label, week, hour, publisher_id,
        app_id, unit_id, advertiser_id, campaignId, scenario, ad_type, image_size,
        platform, dev_id, os_version, sdk_version, device_model, orientation, country_code,
        language, network_type, mcc_mnc, campaigns, extra3, extra5, extra9, redu,
        app_version, device_brand, city_code, ext_nativeVideo, change_type, md5, playableId,
        playableMd5, templateGroup, videoTemplate, endcardTemplate, minicardTemplate, thirdParty,
        allowPlayable, extPlayable, endcardId, endcardMd5, videoEndType, isCreative3, isFullScreen,
        extBrand, extModel, m201_md5_short, new_id_flag, placementId, bid_type, price, estimate_ivr,
        cost_type, max_floor, trynew_type, server_ip, trynew_creative
      )
      val arrFillNone = arr.map(v => {
        if ("".equals(v)) "none" else v
      }).map(_.toString.trim())
      arrFillNone.mkString("\u0005")
    } catch {
      case e: Exception => {
        null
      }
    }
  }

  /**
    * 根据model推断brand
    *
    * @param brand
    * @param model
    * @return brand
    */
  def inferBrandFromModel(brand: String, model: String): String = {
    if (Seq("0", "none").contains(brand)) {
      if (model.contains("mi")) {
        return "xiaomi"
      } else if (model.contains("sm")) {
        return "samsung"
      } else if (model.contains("vivo")) {
        return "vivo"
      } else if (model.contains("cph")) {
        return "oppo"
      }
    } else {
      return brand.toLowerCase
    }
    brand
  }

}
