package com.mobvista.train_data_flow.task.m_dataflow

import com.alibaba.fastjson.JSON
import com.mobvista.dataflow.Dataflow
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import com.mobvista.train_data_flow.common.utils.{DateUtils, SparkOps}
import com.mobvista.train_data_flow.entity.Schema
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StructType
import scala.collection.JavaConversions._
import scala.collection.mutable

class JoinVcrmFea(ss: SparkSession, vcrmPathLst: Array[String]) extends Dataflow {

  private var inputDF: DataFrame = _
  private var date: String = _
  private val Array(appPkgFeaturePath, vtaCampainPath, cpeCampaignPath, packageBoardRankPath, moocFeaturePath) = vcrmPathLst
  private var columnListFromFeatureConf: Array[String] = _

  def this(ss: SparkSession, vcrmPathLst: Array[String], inputDF: DataFrame, date: String) {
    this(ss, vcrmPathLst)
    this.inputDF = inputDF
    this.date = date
    val parm = Dataflow.utils.parseConfig("m_dataflow/JoinVcrmFea.yml")
    val featureConfPath = parm("featureConfPath").toString
    this.columnListFromFeatureConf = getColumnFromFeatureConf(featureConfPath)
  }

  override def returnFinalDataFrame(): DataFrame = {
    val log_base_DF = joinCampaignFea(inputDF)
    val log_base_vta_DF = joinVtaFeature(log_base_DF)
    val log_base_vta_mooc_DF = joinMoocFeature(ss, log_base_vta_DF)
    log_base_vta_mooc_DF
  }

  def joinCampaignFea(inputDF: DataFrame): DataFrame = {

    import ss.sqlContext.implicits._

    val singleDF = inputDF.as("singleDF")
    val mFtrlRdd = SparkOps.getRddFromTxt(ss.sparkContext, appPkgFeaturePath).filter(x => x.split("\t").length >= 2).cache()

    val campaignFeatureDF = getCampaignFeatureDF(mFtrlRdd, Schema.CAMPAIGN_SCHEMA).as("campaignFeatureDF")
    val appFeatureDF = getAppFeatureDF(mFtrlRdd, Schema.APP_SCHEMA).as("appFeatureDF")

    val columnList = columnListFromFeatureConf.filter(x => !Array("advertiser_id").contains(x)).mkString(",")

    singleDF.join(
      broadcast(campaignFeatureDF),
      $"singleDF.campaign_id" === $"campaignFeatureDF.campaign_id_new", "left_outer"
    ).join(
      broadcast(appFeatureDF),
      $"singleDF.app_id" === $"appFeatureDF.app_id_new", "left_outer"
    ).createOrReplaceTempView("joinDF")

    val finalDF = ss.sqlContext.sql(
      s"""|
         |SELECT
         |  key,
         |  log_type,
         |  ctr_label,
         |  cvr_label,
         |  ${columnList},
         |  IF(advertiser_id = '', advertiser_id_new, advertiser_id) AS advertiser_id,
         |  dev_id,
         |  city_code,
         |  change_type,
         |  md5,
         |  playable_id,
         |  playable_md5,
         |  template_group,
         |  video_template,
         |  endcard_template,
         |  minicard_template,
         |  third_party,
         |  allow_playable,
         |  ext_playable,
         |  endcard_id,
         |  endcard_md5,
         |  video_endcard,
         |  is_creative3,
         |  is_fullscreen,
         |  ext_brand,
         |  ext_model,
         |  m201_md5_short,
         |  new_id_flag,
         |  placement_id,
         |  bid_type,
         |  price,
         |  estimate_ivr,
         |  cost_type,
         |  max_floor,
         |  trynew_type,
         |  server_ip,
         |  trynew_creative,
         |  ivr_label,
         |  request
         |
         |FROM
         |  joinDF
         |
                """.stripMargin).na.fill("none")

    finalDF

  }

  def joinVtaFeature(log_base_DF: DataFrame): DataFrame = {

    import ss.sqlContext.implicits._

    val packageBoardRankDF = getPackageBoardRankDF(packageBoardRankPath).as("packageBoardRankDF")

    val vtaSet = getVtaBC(vtaCampainPath)
    val cpeSet = getCpeBC(cpeCampaignPath)

    val addVtaUdf = udf((campaign_id: String) => {
      var is_vta = "0"
      var is_cpe = "0"
      if (vtaSet.contains(campaign_id)) {
        is_vta = "1"
      }

      if (cpeSet.contains(campaign_id)) {
        is_cpe = "1"
      }

      Array(is_vta, is_cpe)

    })

    val joinVtaDF = log_base_DF
      .withColumn("vta_cpe", addVtaUdf($"campaign_id"))
      .withColumn("is_vta", col("vta_cpe")(0))
      .withColumn("is_cpe", col("vta_cpe")(1))
      .drop("vta_cpe")
      .withColumn("vta_key", concat($"country_code", lit("_"), $"package_name"))
      .as("joinVtaDF")

    val joinRankDF = joinVtaDF.join(
      broadcast(packageBoardRankDF),
      $"joinVtaDF.vta_key" === $"packageBoardRankDF.vta_key_new", "left_outer"
    ).drop("vta_key", "vta_key_new").na.fill("-1", Seq("rank"))

    joinRankDF

  }

  val parseYesterdayFromRequestID = udf((extra5: String) => {
    scala.util.Try(DateUtils.parseHex2Long(extra5.substring(0, 8))) match {
      case scala.util.Success(s) => {
        val day = DateUtils.parseLongTime2DateYMD(s)
        DateUtils.getDaysBefore(day, 1)
      }
      case scala.util.Failure(_) => "0"
    }

  })

  def joinMoocFeature(ss: SparkSession, input_DF: DataFrame): DataFrame = {
    import ss.sqlContext.implicits._

    val moocFeatureDF = getMoocFeatureDF(ss, moocFeaturePath).as("moocFeatureDF")

    val log_base_vta_DF = input_DF
      .withColumn("extra5_1", getExtra5($"extra5"))
      .filter("extra5_1 != ''")
      .withColumn("join_key_mooc", concat_ws("_", $"extra5_1", $"campaign_id"))
      .as("logBaseVTADF")

    val joinMoocDF = log_base_vta_DF.join(
      moocFeatureDF,
      $"logBaseVTADF.join_key_mooc" === $"moocFeatureDF.mooc_key", "left_outer"
    ).drop("join_key_mooc").drop("mooc_key").na.fill("none")

    joinMoocDF
  }

  def getExtra5: UserDefinedFunction = udf((extra5: String) => {
    val extra5_1 = extra5.split("\\|", -1).headOption.getOrElse("")
    extra5_1
  })

  def getPackageBoardRankDF(path: String): DataFrame = {
    import ss.sqlContext.implicits._

    val rdd = SparkOps.getRddFromTxt(ss.sparkContext, path)
      .map(row => {
        val arr = row.trim.split('\t')
        val pkg = arr(0).trim
        val country = arr(1).trim
        val rank = arr(2)
        val vta_key_new = country + "_" + pkg
        Schema.Board_Rank(vta_key_new, rank)
      })
    rdd.toDF.dropDuplicates("vta_key_new")
  }

  def getMoocFeatureDF(ss: SparkSession, path: String): DataFrame = {
    val schemaArr = Array("mooc_key", "video_ratio", "screen_ratio",
      "creative_106", "creative_201", "material_106", "material_201",
      "bit_rate", "resolution_106", "resolution_201",
      "video_length", "video_size", "screen_size",
      "ctime_106", "utime_106", "ctime_201", "utime_201",
      "creative_pkg_name_106", "resource_type_106",
      "creative_pkg_name_201", "resource_type_201")
    val schema = Dataflow.utils.getStructType(schemaArr)
    val moocRDD = ss.sparkContext.textFile(path)
      .map(_.replaceAll("\t", "\u0002").split("\u0002", -1))
      .map(x => {
        if (x.size != schemaArr.size) {
          null
        } else {
          Row.fromSeq(x)
        }
      }).filter(_ != null)

    val df = ss.sqlContext.createDataFrame(moocRDD, schema).dropDuplicates("mooc_key")
    df
  }

  def getVtaBC(path: String): collection.immutable.Set[String] = {
    val vtaCampaign = SparkOps.getRddFromTxt(ss.sparkContext, path).collect().map(x => x.split("\t")(0)).toSet
    vtaCampaign
  }

  def getCpeBC(path: String): collection.immutable.Set[String] = {
    val CpeCampaign = SparkOps.getRddFromTxt(ss.sparkContext, path).collect().map(x => x.split("\t")(0)).toSet
    CpeCampaign
  }

  def getCampaignFeatureDF(rdd: RDD[String], schema: StructType): DataFrame = {
    /**
     * 获取campaign特征的dataframe
     */

    val cam_info_feature_rdd = rdd.filter(x => {
      (x.split("\t")(0).split("\u0001")(0) == "campaign_id") && (x.split("\t")(0).split("\u0001")(1).forall(_.isDigit))
    })
    val campaign_feature_rdd = cam_info_feature_rdd.map(x => {
      val line = x.split("\t")
      val cam_id = line(0).split("\u0001")(1)
      val value = line(1)
      val featureMap = new mutable.HashMap[String, String]().withDefaultValue("none")
      val cam_ob = JSON.parseObject(value)
      featureMap("campaign_id") = cam_id
      cam_ob.keySet().foreach(key => {
        featureMap(key) = parseMapValue(key, cam_ob.getOrElse(key, "none").toString)
      })

      val arr = Array(featureMap("campaign_id"), featureMap("package_size"),
        featureMap("package_install_num"), featureMap("detect_type"),
        featureMap("package_name"), featureMap("package_subcategory"),
        featureMap("package_total_rating_num"), featureMap("jump_count"),
        featureMap("direct"),
        featureMap("advertiser_id"), featureMap("package_category"),
        featureMap("dmp_tag"), featureMap("package_rate"),
        featureMap("package_comment_count"))
      val arrFillNone = arr.map(x => if (x == "") "none" else x)
      Row.fromSeq(arrFillNone)
    })

    val campaign_feature_DF = ss.sqlContext.createDataFrame(campaign_feature_rdd, Schema.CAMPAIGN_SCHEMA).dropDuplicates("campaign_id_new")
    campaign_feature_DF
  }

  def getAppFeatureDF(rdd: RDD[String], schema: StructType): DataFrame = {
    /**
     * 获取APP特征的dataframe
     */

    val app_feature_rdd = rdd.filter(x => {
      x.split("\t")(0).split("\u0001")(0) == "app_id"
    }).map(r => {
      val line = r.split("\t")
      val app_id = line(0).split("\u0001")(1)
      val appid_category = parseListString(line(1))
      val arr = Array(app_id, appid_category)
      val arrFillNone = arr.map(x => if (x == "") "none" else x)
      Row.fromSeq(arrFillNone)
    })

    val app_feature_DF = ss.sqlContext.createDataFrame(app_feature_rdd, Schema.APP_SCHEMA).dropDuplicates("app_id_new")
    app_feature_DF
  }

  /*
  -  分别处理list和map，list -> String， map - > String。
  -  list形式：“appid_category”=["com.sgkh.slwz.ewm=1"]，“dmp_tag”=["2=0.5","3=0.5"]。
  -  map形式：“direct”=1或者“direct”={"1"}
  -  一般形式：campaign_id=["141752"]
   */
  def parseMapValue(key: String, value: String): String = {
    if (Set("appid_category", "dmp_tag").contains(key)) {
      parseListString(value)
    } else {
      if (value.contains("=")) {
        value.split("=")(1)
      } else {
        value
      }
    }
  }

  def parseListString(str: String): String = {
    val list = str.replaceAll("\\\"|\\]|\\[", "")
      .split(",")
      .filter(_.trim != "")
      .map(x => {
        val iterm = x.split("=")
        if (iterm.length > 1) {
          iterm(1)
        } else {
          iterm(0)
        }
      })
    list.mkString("\u0001")
  }

  def getColumnFromFeatureConf(path: String): Array[String] = {
    val column = SparkOps.getRddFromTxt(ss.sparkContext, path)
      .filter(x => {
        x.length > 0 && !x.startsWith("#")
      }).collect()
    column
  }

}
