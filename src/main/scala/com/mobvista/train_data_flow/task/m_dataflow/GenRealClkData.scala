/*
 * Splits the processed sample frame around its six real-click hit columns: returnFinalDataFrame
 * reads them with the five label and key columns through a temp view, and returnNoRcDataFrame
 * returns the frame with the same six columns dropped.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._

class GenRealClkData(ss: SparkSession, processDF: DataFrame) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    val simpleRealClkKeys = "adtype_clk_hit,adtype_pkg_clk_hit,adtype_appid_clk_hit,adtype_appid_pkg_clk_hit,total_clk_hit,total_pkg_clk_hit"

    processDF.createOrReplaceTempView("forGenRc")

    val sql =
      s"""
         | select ${simpleHashKeys},
         | ${simpleRealClkKeys}
         | from forGenRc
        """.stripMargin

    val RC_DF = ss.sql(sql)

    RC_DF
  }

  def returnNoRcDataFrame(): DataFrame = {
    // Spark's drop skips names the frame lacks, so this call does not fail when a hit column is
    // absent.
    val noRealClk = processDF.drop(
      "adtype_clk_hit", "adtype_pkg_clk_hit", "adtype_appid_clk_hit", "adtype_appid_pkg_clk_hit", "total_clk_hit", "total_pkg_clk_hit"
    )
    noRealClk
  }

}
