/*
 * Gives two column views of the same input frame: the label and id columns plus the three hit
 * columns, or every column except those hit columns.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConversions._

class GenRtmoocData(ss: SparkSession, processDF: DataFrame) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {

    val simpleHashKeys = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    // Same three names that returnNoRtmoocDataFrame drops; the select fails on a missing column,
    // the drop ignores it.
    val simpleRtmoocKeys = "m201_hit,adtype_m201_hit,unit_m201_hit"

    // Replaces any session view of this name, so the query below always reads the current
    // processDF.
    processDF.createOrReplaceTempView("forGenRtmooc")

    val sql =
      s"""
        | select ${simpleHashKeys}, 
        | ${simpleRtmoocKeys}
        | from forGenRtmooc
        """.stripMargin

    val rtmooc_DF = ss.sql(sql)

    rtmooc_DF
  }

  /**
   * Needs no temp view, and keeps the column order of processDF.
   */
  def returnNoRtmoocDataFrame(): DataFrame = {
    val noRtmoocDF = processDF.drop(
      "m201_hit", "adtype_m201_hit", "unit_m201_hit"
    )

    noRtmoocDF
  }

}
