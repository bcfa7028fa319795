package com.mobvista.train_data_flow.task.m_dataflow

import com.alibaba.fastjson.JSON
import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession, functions}

import scala.collection.mutable

object JoinRealtimeFlow extends Serializable {
  def main(args: Array[String]): Unit = {
    val ss = Dataflow.initSparkSession()

    val date = args(0)
    val inputPath = args(1)
    val outputPath = args(2)

    val shuffleRepartitions = 100

    // 读取baseDF
    val parm = Dataflow.utils.parseConfig("m_dataflow/JoinRealtimeFlow.yml")
    val baseColumn = Dataflow.utils.parseConfigArr(parm, "baseColumn").toArray
    val baseDF = Dataflow.input.txt(ss, inputPath, baseColumn, "\u0002")

    // 拼接realtimeDF
    val joinRealtimeFlow = new JoinRealtimeFlow(ss, date, baseDF)
    val joinRealtimeFlowDF = joinRealtimeFlow.returnFinalDataFrame()
    val featureMappingDF = new FeatureMapping(ss, joinRealtimeFlowDF).returnFinalDataFrame()

    // shuffle + save
    val randomShuffleDF = Dataflow.handle.getRandShuffleDF(ss, featureMappingDF, shuffleRepartitions)
    Dataflow.output.saveDFAsTxtGz(randomShuffleDF, outputPath, joinRealtimeFlow.FEATURE_SEP)
  }
}

class JoinRealtimeFlow(ss: SparkSession, date: String, inputDF: DataFrame) extends Dataflow {
  import ss.sqlContext.implicits._

  private val MAX_NUM_3 = 3
  private val MAX_NUM_9 = 9
  private val MAX_NUM_2 = 2
  private val MAX_NUM_6 = 6
  private val FEATURE_SEP = "\u0002"
  private val userActionArr = Array("user_action_adtype_rv", "user_action_adtype_iv", "user_action_adtype_pkg_rv",
                                    "user_action_adtype_pkg_iv", "user_action_adtype_appid_rv", "user_action_adtype_appid_iv")
  private val hitFeaArr = Array("cam", "adtype_cc_cam", "unit_cc_cam", "adtype_cam", "pkg", "adtype_cc_pkg",
                                "unit_cc_pkg", "unit_pkg", "adtype_pkg", "adtype_cc", "adtype", "unit", "m201", "adtype_m201", "unit_m201")
  private val hitFeaMap = genMap(hitFeaArr)
  private val hitActMap = genActionMap(userActionArr)

  private val sortFeaArr = Array("adtype_cc_pkg", "adtype_pkg", "unit_cc_pkg", "unit_pkg")
  private val sortFeaMap = Map(
    "adtype_cc_pkg" -> Array("ad_type", "country_code"),
    "adtype_pkg" -> Array("ad_type"),
    "unit_cc_pkg" -> Array("unit_id", "country_code"),
    "unit_pkg" -> Array("unit_id")
  )

  private val realClkArr = Array("adtype_clk", "adtype_pkg_clk", "adtype_appid_clk", "adtype_appid_pkg_clk", "total_clk", "total_pkg_clk")
  private val realClkMap = Map(
    "adtype_clk" -> Array("ad_type"),
    "adtype_pkg_clk" -> Array("ad_type", "package_name"),
    "adtype_appid_clk" -> Array("ad_type", "app_id"),
    "adtype_appid_pkg_clk" -> Array("ad_type", "app_id", "package_name"),
    "total_clk" -> Array("total"),
    "total_pkg_clk" -> Array("package_name")
  )

  private val selectCol = Array(
    "cam_hit", "adtype_cc_cam_hit", "unit_cc_cam_hit", "adtype_cam_hit", "pkg_hit", "adtype_cc_pkg_hit",
    "unit_cc_pkg_hit", "unit_pkg_hit", "adtype_pkg_hit", "adtype_cc_pkg_sort", "adtype_pkg_sort", "unit_cc_pkg_sort",
    "unit_pkg_sort", "adtype_cc_hit", "adtype_hit", "unit_hit", "m201_hit", "adtype_m201_hit", "unit_m201_hit"
  )

  private val parm = Dataflow.utils.parseConfig("m_dataflow/JoinRealtimeFlow.yml")
  private var outputColumn = Dataflow.utils.parseConfigArr(parm, "outputColumn")
  private var requestColumn = Dataflow.utils.parseConfigArr(parm, "requestColumn")

  private val saveHiveTable = "generate_train_data.m_ranker_realtime_fea"

  override def returnFinalDataFrame(): DataFrame = {
    var baselineDF = inputDF.withColumn("extra5_1",getExtra5($"extra5"))
                            .filter("extra5_1 != ''")
                            .withColumn("ad_type_old", functions.col("ad_type"))
                            .withColumn("ad_type", functions.when(functions.col("ad_type").startsWith("native"), "native").otherwise($"ad_type_old"))
                            .drop("day", "dayhour")
                            .withColumn("country_code", functions.upper(functions.col("country_code")))

    val expandRequestDF = baselineDF
      .drop("request")
      .withColumn("realtime_timestamp",getRealtimeTimestamp($"extra5", $"update_timestamp"))
    val expand2DF = getHitSortFea(expandRequestDF).withColumn("country_code", functions.lower($"country_code"))
                                                  .withColumn("ad_type", $"ad_type_old")
                                                  .withColumn("rviv_rewarded_video", functions.lit("rviv_rewarded_video"))
                                                  .withColumn("rviv_interstitial_video", functions.lit("rviv_interstitial_video"))

    var resDF = getHitAction(expand2DF)
                  .drop("rviv_interstitial_video")
                  .drop("rviv_rewarded_video")

    val realClkDF = getRealClkAction(resDF)

    var finalDf = Dataflow.utils.selectArr(realClkDF, outputColumn)
    finalDf
  }

  /**
    * Get extra5
    *
    * @return extra5
    */
  def getExtra5: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((extra5: String) => {
    extra5.split("\\|", -1).headOption.getOrElse("")
  })

  /**
    * Get json object
    *
    * @param jsonStr string
    * @return json object dict
    */
  def getJsonObj(jsonStr: String) = {
    val jsonObj = JSON.parseObject(jsonStr)
    jsonObj
  }

  /**
    * Get json array
    *
    * @param jsonStr string
    * @return json array
    */
  def getJsonArr(jsonStr: String) = {
    val jsonArr = JSON.parseArray(jsonStr)
    jsonArr
  }

  def getHitAction(joinDF: DataFrame): DataFrame = {
    val hitDF = userActionArr.foldLeft(joinDF)((joinDF, c) => {
      var df = joinDF.withColumn(c + "_hit", functions.concat_ws("^", hitActMap(c).map(co => functions.col(co)): _*))
                     .withColumn(c + "_hit", getActHitVal(functions.col(c + "_hit"), functions.col(c), functions.col("ad_type")))
      df
    })

    val hitDF2 = hitDF.withColumn("user_action_adtype_ivrv_hit", getAddFea(functions.col("user_action_adtype_iv_hit"), functions.col("user_action_adtype_rv_hit")))
                      .withColumn("user_action_adtype_pkg_ivrv_hit", getAddFea(functions.col("user_action_adtype_pkg_iv_hit"), functions.col("user_action_adtype_pkg_rv_hit")))
                      .withColumn("user_action_adtype_appid_ivrv_hit", getAddFea(functions.col("user_action_adtype_appid_iv_hit"), functions.col("user_action_adtype_appid_rv_hit")))
                      .withColumn("user_action_adtype_appid_last_imp", getImpHitVal(functions.col("user_action_adtype_appid_last_imp"), functions.col("app_id"), functions.col("ad_type"), functions.col("extra5")))

    hitDF2
  }

  def getRealClkAction(joinDF: DataFrame): DataFrame = {//这里对joinDF添加了一列，后面用完之后需要drop
    val joinDF_tmp = joinDF.withColumn("total", functions.lit("total"))

    val hitDF = realClkArr.foldLeft(joinDF_tmp)((joinDF_tmp, c) => {
      var df = joinDF_tmp.withColumn(c + "_hit", functions.concat_ws("^", realClkMap(c).map(co => functions.col(co)): _*))
        .withColumn(c + "_hit", getRealClkValue(functions.col(c + "_hit"), functions.col(c)))
      df
    })

    val hitDF2 = hitDF.drop("total")//去掉我们添加的列

    hitDF2
  }

  /**
    * Get hit sort fea
    *
    * @param joinDF
    * @return dataframe
    */
  def getHitSortFea(joinDF: DataFrame): DataFrame = {
    val hitDF = hitFeaArr.foldLeft(joinDF)((joinDF, c) => {
      var df = joinDF.withColumn(c + "_hit", functions.concat_ws("^", hitFeaMap(c).map(co => functions.col(co)): _*))
        .withColumn(c + "_hit", getHitValue(functions.col(c + "_hit"), functions.col(c)))
      df
    })

    val sortDF = sortFeaArr.foldLeft(hitDF)((hitDF, c) => {
      var df = hitDF.withColumn(c + "_sort", functions.concat_ws("^", sortFeaMap(c).map(co => functions.col(co)): _*))
        .withColumn(c + "_sort", getSortValue(functions.col(c + "_sort"), functions.col(c)))
      df
    })
    sortDF
  }

  def getImpHitVal: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((Fea: String, appid: String, adtype: String, extra5: String) => {
    val defaultStr = "[none]"
    var key = "imp_" + adtype + "^" + appid
    var res = ""
    try {
      val FeaObj = getJsonObj(Fea)
      val jsonArr = JSON.parseArray(FeaObj.getOrDefault(key, defaultStr).toString)
      val last_time = jsonArr.toString.replaceAll("\\[|\\]", "")
      res = last_time
      if (res != "none"){
        val reqTime = Integer.parseInt(extra5.substring(0,8), 16)
        var difTime = reqTime - res.toInt
        if (difTime < 300){
          res = "1"
        } else if (difTime < 600){
          res = "2"
        } else if (difTime < 1200){
          res = "3"
        } else if (difTime < 3600){
          res = "4"
        } else {
          res = "5"
        }
      }
    } catch {
      case _: Exception => res = "none"
    }
    res
  })

  def getAddFea: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((col_iv:String, col_rv:String) => {
    var iv_parts = col_iv.split("\u0002")
    var rv_parts = col_rv.split("\u0002")

    var m10 = iv_parts(0).toInt + rv_parts(0).toInt
    if (m10 > 10) {
      m10 = 10
    }
    var d1 = iv_parts(1).toInt + rv_parts(1).toInt
    if (d1 > 10) {
      d1 = 10
    }
    val res = m10.toString + "\u0002" + d1.toString
    res
  })

  def getActHitVal: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((offlineFea: String, realtimeFea: String, adtype: String) => {
    val defaultStr = "[[0,0,0],[0,0,0]]"
    val defaultHit = "[0,0,0]"
    val defaultICI = new Array[Int](2).mkString(FEATURE_SEP)
    var dataLst: List[Array[String]] = List()
    var resArr = ""

    try {
      val realtimeFeaObj = getJsonObj(realtimeFea)
      val jsonArr = JSON.parseArray(realtimeFeaObj.getOrDefault(offlineFea, defaultStr).toString)

      for (i <- (0 until jsonArr.size).reverse) {
        var parts = jsonArr.get(i).toString.replaceAll("\\[|\\]","").split(",")
        dataLst = parts :: dataLst
      }
      val fillLst = dataLst.map(l => {
        var tmp = l(0).toInt
        if(tmp > 10){
          tmp = 10
        }
        var imp = List(tmp.toString)
        while(l.size < 1){
          imp = List("0")
        }
        imp
      })
      var flattenArr = fillLst.flatten
      while(flattenArr.size < 2){
        flattenArr = "0" :: flattenArr
      }
      resArr = flattenArr.mkString(FEATURE_SEP)
    } catch {
      case _: Exception => resArr = defaultICI
    }
    val video_list = Array("rewarded_video", "interstitial_video")
    if (!video_list.contains(adtype)){
      resArr = defaultICI
    }
    resArr
  })

  def getHitValue: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((offlineFea: String, realtimeFea: String) => {
    val defaultStr = "[[0,0,0],[0,0,0],[0,0,0]]"
    val defaultHit = "[0,0,0]"
    val defaultICI = new Array[Int](9).mkString(FEATURE_SEP)
    var dataLst: List[Array[String]] = List()
    var resArr = ""

    try {
      val realtimeFeaObj = getJsonObj(realtimeFea)
      val jsonArr = JSON.parseArray(realtimeFeaObj.getOrDefault(offlineFea, defaultStr).toString)
      for (i <- (0 until jsonArr.size).reverse) {
        var parts = jsonArr.get(i).toString.replaceAll("\\[|\\]","").split(",")
        dataLst = parts :: dataLst
      }

      val fillLst = dataLst.map(l => {
        var arr = l.toBuffer
        while(arr.size < MAX_NUM_3) {
          arr += "0"
        }
        arr
      })
      var flattenArr = fillLst.flatten
      while(flattenArr.size < MAX_NUM_9) {
        flattenArr = "0" :: flattenArr
      }
      resArr = flattenArr.mkString(FEATURE_SEP)
    } catch {
      case _: Exception => resArr = defaultICI

    }
    resArr
  })

  def getRealClkValue: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((offlineFea_origin: String, realtimeFea: String) => {
    // 查询key加上clk_前缀
    val offlineFea = "clk_" + offlineFea_origin
    val defaultStr = "[[0,0],[0,0],[0,0]]"
    val defaultHit = "[0,0]"
    val defaultICI = new Array[Int](6).mkString(FEATURE_SEP)
    var dataLst: List[Array[String]] = List()
    var resArr = ""

    try {
      val realtimeFeaObj = getJsonObj(realtimeFea)
      val jsonArr = JSON.parseArray(realtimeFeaObj.getOrDefault(offlineFea, defaultStr).toString)
      for (i <- (0 until jsonArr.size).reverse) {
        var parts = jsonArr.get(i).toString.replaceAll("\\[|\\]","").split(",")
        dataLst = parts :: dataLst
      }

      val fillLst = dataLst.map(l => {
        var arr = l.toBuffer
        while(arr.size < MAX_NUM_2) {
          arr += "0"
        }
        arr
      })
      var flattenArr = fillLst.flatten
      while(flattenArr.size < MAX_NUM_6) {
        flattenArr = "0" :: flattenArr
      }
      resArr = flattenArr.mkString(FEATURE_SEP)
    } catch {
      case _: Exception => resArr = defaultICI

    }
    resArr
  })

  def getSortValue: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((offlineFea: String, realtimeFea: String) => {
    val offlineFeaKey = offlineFea + "^"
    val DEFAULT_OTHER_PKG = Array("none", "0", "0", "0")
    val DEFAULT_RES = Array.fill[Array[String]](9)(DEFAULT_OTHER_PKG).flatten
    val splitIndex = offlineFeaKey.length
    var resArr:Array[String] = Array.empty[String]
    var matchedMap = mutable.Map[Int, mutable.ArrayBuffer[Array[String]]]()
    for (i <- 0 until 3) {
      matchedMap += (i -> mutable.ArrayBuffer(DEFAULT_OTHER_PKG))
    }
    try {
      val realtimeFeaObj = getJsonObj(realtimeFea)
      // 获取符合条件的package_name
      val keySet = realtimeFeaObj.keySet().iterator()
      while (keySet.hasNext) {
        val key = keySet.next()
        val tempStr = key.take(splitIndex)
        if (tempStr == offlineFeaKey) {
          val keyLst = key.split("\\^")
          val pkg = if (keyLst != null && keyLst.length >= 2) keyLst.last else key
          // 按timeFlag分别取数据
          for (timeFlag <- 0 until 3) {
            var valueArr = getJsonArr(realtimeFeaObj.get(key).toString).get(timeFlag).toString
            var iciJsonArr = getJsonArr(valueArr)
            var iciArr: mutable.ArrayBuffer[String] = mutable.ArrayBuffer(pkg)
            for (i <- 0 until iciJsonArr.size) {
              iciArr += iciJsonArr.get(i).toString
            }
            matchedMap(timeFlag) += iciArr.toArray
          }
        }
      }
      val sortMatchedMap = matchedMap.mapValues{v =>
        var m = v
        while(m.size < MAX_NUM_3) {
          m += DEFAULT_OTHER_PKG
        }
        val sortArr = m.sortBy{a => (a(2).toInt,a(1).toInt,a(0))}(implicitly[Ordering[(Int, Int, String)]].reverse)
        sortArr.take(3).map{_.mkString(FEATURE_SEP)}.mkString(FEATURE_SEP)
      }
      resArr = Array(0, 1, 2).map{sortMatchedMap(_)}
    } catch {
      case _: Exception => resArr = DEFAULT_RES
    }
    resArr.mkString(FEATURE_SEP)
  })

  def genActionMap(arr: Array[String]): mutable.Map[String, Array[String]] = {
    val resMap = mutable.Map[String, Array[String]]()
    for (i <- arr){
      resMap(i) = i.replace("user_action_adtype_", "").split("_").reverse.map(
        {
          case "rv" => "rviv_rewarded_video"
          case "iv" => "rviv_interstitial_video"
          case "pkg" => "package_name"
          case "appid" => "app_id"
          }
      )
    }
    resMap
  }

  def genMap(arr: Array[String]): mutable.Map[String, Array[String]] = {
    val resMap = mutable.Map[String, Array[String]]()
    for (i <- arr){
      resMap(i) = i.split("_").map(
        {
          case "adtype" => "ad_type"
          case "cc" => "country_code"
          case "cam" => "campaign_id"
          case "unit" => "unit_id"
          case "pkg" => "package_name"
          case "m201" => "m201_md5_short"
          }
      )
    }
    resMap
  }

  /**
    * Get realtime timestamp
    *
    * @return udf of (extra5_1, update_timestamp) giving the realtime timestamp
    */
  def getRealtimeTimestamp: org.apache.spark.sql.expressions.UserDefinedFunction = functions.udf((extra5_1: String, update_timestamp: String) => {
    var realtime_timestamp = 0L
    try{
      val hex = extra5_1.substring(0,8)
      val hexToLong = Dataflow.utils.parseHex2Long(hex)
      realtime_timestamp = hexToLong - update_timestamp.toLong
    } catch {
      case _: Exception => realtime_timestamp = -1
    }
    realtime_timestamp.toString
  })

}
