package com.mobvista.train_data_flow.task.m_dataflow

import com.alibaba.fastjson.JSON
import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.SparkOps
import com.mobvista.train_data_flow.entity.Schema
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.broadcast
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.JavaConversions._
import scala.collection.mutable

class GenNewPkgTagData(ss: SparkSession, processDF: DataFrame, ftrl_new_path: String) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    val simpleNewPkgTagKeys = "package_name,dmp_tag,app_id,appid_category"
    import ss.implicits._
    processDF.createOrReplaceTempView("forNewPkgTag")

    val sql =
      s"""
        | select ${simpleHashKeys}, 
        | ${simpleNewPkgTagKeys}
        | from forNewPkgTag
        """.stripMargin

    val oldPkgTag_DF = ss.sql(sql).as("singleDF")

    val mFtrlRdd = SparkOps.getRddFromTxt(ss.sparkContext, ftrl_new_path)
      .filter(_.split("\t").length >= 2)
      .cache()
    //cam 特征
    val campaignFeatureDF = getCampaignFeatureDF(mFtrlRdd, Schema.CAMPAIGN_SCHEMA_NEW).as("campaignFeatureDF")
    //app特征
    val appFeatureDF = getAppFeatureDF(mFtrlRdd, Schema.APP_SCHEMA_NEW).as("appFeatureDF")

    oldPkgTag_DF.join(broadcast(campaignFeatureDF), $"singleDF.campaign_id" === $"campaignFeatureDF.campaign_id_new", "left_outer")
      .join(broadcast(appFeatureDF), $"singleDF.app_id" === $"appFeatureDF.app_id_new", "left_outer")
      .createOrReplaceTempView("joinDF")

    val finalDF = ss.sqlContext.sql(
      s"""|
          |SELECT
          |  ctr_label,
          |  cvr_label,
          |  extra5,
          |  unit_id,
          |  campaign_id,
          |  dmp_tag_new,
          |  appid_category_new
          |
          |FROM
          |  joinDF
          |
                """.stripMargin).na.fill("none")
    finalDF
  }

  // campaign rows (campaign id, dmp_tag) from the numeric campaign_id lines
  def getCampaignFeatureDF(rdd: RDD[String], schema: StructType): DataFrame = {
    val cam_info_feature_rdd = rdd.filter(x => (x.split("\t")(0).split("\u0001")(0).equals("campaign_id") && x.split("\t")(0).split("\u0001")(1).forall(_.isDigit)))
    val campaign_feature_rdd = cam_info_feature_rdd.map(x => {
      val line = x.split("\t")
      val cam_id = line(0).split("\u0001")(1)
      val value = line(1)
      val featureMap = new mutable.HashMap[String, String]().withDefaultValue("none")
      val cam_ob = JSON.parseObject(value)
      featureMap.update("campaign_id", cam_id)
      cam_ob.keySet().foreach {
        key =>
          featureMap.update(key, parseMapValue(key, cam_ob.getOrElse(key, "none").toString))
      }

      val arr = Array(featureMap("campaign_id"),
        featureMap("dmp_tag"))

      val arrFillNone = arr.map {

        x => if (x == "") "none" else x
      }

      Row.fromSeq(arrFillNone)
    })
    val campaign_feature_DF = ss.sqlContext.createDataFrame(campaign_feature_rdd, Schema.CAMPAIGN_SCHEMA_NEW).dropDuplicates("campaign_id_new")

    campaign_feature_DF
  }

  // app rows (app id, category list) from the app_id lines
  def getAppFeatureDF(rdd: RDD[String], schema: StructType): DataFrame = {
    val app_feature_rdd = rdd.filter(x => (x.split("\t")(0).split("\u0001")(0).equals("app_id"))).map {
      r =>
        val line = r.split("\t")
        val app_id = line(0).split("\u0001")(1)
        val appid_category = parseListString(line(1))
        val arr = Array(app_id, appid_category)
        val arrFillNone = arr.map {
          x => if (x == "") "none" else x
        }
        Row.fromSeq(arrFillNone)
    }
    val app_feature_DF = ss.sqlContext.createDataFrame(app_feature_rdd, Schema.APP_SCHEMA_NEW).dropDuplicates("app_id_new")
    app_feature_DF
  }

  // 123=7,44=1 -> 7 and 1 joined by \001
  def parseListString(str: String): String = {
    val list = str
      .replaceAll("\\\"|\\]|\\[", "")
      .split(",")
      .filter(_.trim() != "")
      .map(x => {
        val iterm = x.split("=")
        val value = if (iterm.size > 1) iterm(1) else iterm(0)
        value
      })

    list.mkString("\u0001")
  }

  def parseMapValue(key: String, value: String): String = {
    var res = value
    if (Set("appid_category", "dmp_tag").contains(key)) {
      res = parseListString(value)
    } else {
      if (value.contains("=")) {
        res = value.split("=")(1)
      }
    }
    res
  }
}
