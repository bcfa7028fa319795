/*
 * Splits the processed sample frame around its ten user-action columns: returnFinalDataFrame keeps
 * them with the five label and key columns, and returnNoAcDataFrame drops them, leaving every
 * other column in place.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._

class GenUserActData(ss: SparkSession, processDF: DataFrame) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    val simpleActionKeys = "user_action_adtype_rv_hit,user_action_adtype_iv_hit,user_action_adtype_pkg_rv_hit,user_action_adtype_pkg_iv_hit,user_action_adtype_appid_rv_hit,user_action_adtype_appid_iv_hit,user_action_adtype_ivrv_hit,user_action_adtype_pkg_ivrv_hit,user_action_adtype_appid_ivrv_hit,user_action_adtype_appid_last_imp"

    // createOrReplaceTempView overwrites any earlier view of this name in the session, so repeated
    // calls read the latest processDF.
    processDF.createOrReplaceTempView("forGenAc")

    val sql =
      s"""
         | select ${simpleHashKeys},
         | ${simpleActionKeys}
         | from forGenAc
        """.stripMargin

    // The query fails at analysis if any listed column is missing, unlike drop below.
    val AC_DF = ss.sql(sql)

    AC_DF
  }

  def returnNoAcDataFrame(): DataFrame = {
    val noAction = processDF.drop(
      "user_action_adtype_rv_hit", "user_action_adtype_iv_hit", "user_action_adtype_pkg_rv_hit",
      "user_action_adtype_pkg_iv_hit", "user_action_adtype_appid_rv_hit", "user_action_adtype_appid_iv_hit",
      "user_action_adtype_ivrv_hit", "user_action_adtype_pkg_ivrv_hit", "user_action_adtype_appid_ivrv_hit",
      "user_action_adtype_appid_last_imp"
    )
    noAction
  }

}
