/*
 * Flags each row whose dev_id is shorter than 10 characters or equals one of a few fixed literals,
 * then overwrites the hit, sort and DMP tag or count columns of flagged rows with per-kind
 * defaults. Rows that are not flagged keep their values. The flag column is added first because
 * every later step reads it, and it is dropped at the end so the output carries no helper column.
 * The result is returned through the Dataflow returnFinalDataFrame contract.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * featureMappingDF must contain dev_id and every column named below, because Spark fails to
 * resolve a col reference to a missing column.
 */
class SetDefaultProcess(ss: SparkSession, featureMappingDF: DataFrame) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {

    // Each withColumn reuses an existing column name, so that column is replaced in place rather
    // than appended.
    val processDF = featureMappingDF
      .withColumn("dev_id_illegal_flag", get_dev_id_illeagl_flag(col("dev_id") ) )
      .withColumn("" , hit_default(col(""), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_cc_cam_hit" , hit_default(col("adtype_cc_cam_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("" , hit_default(col(""), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_cam_hit" , hit_default(col("adtype_cam_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("pkg_hit" , hit_default(col("pkg_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_cc_pkg_hit" , hit_default(col("adtype_cc_pkg_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("unit_cc_pkg_hit" , hit_default(col("unit_cc_pkg_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("unit_pkg_hit" , hit_default(col("unit_pkg_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_pkg_hit" , hit_default(col("adtype_pkg_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_cc_pkg_sort" , sort_default(col("adtype_cc_pkg_sort"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_pkg_sort" , sort_default(col("adtype_pkg_sort"), col("dev_id_illegal_flag") ) )
      .withColumn("unit_cc_pkg_sort" , sort_default(col("unit_cc_pkg_sort"), col("dev_id_illegal_flag") ) )
      .withColumn("unit_pkg_sort" , sort_default(col("unit_pkg_sort"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_cc_hit" , hit_default(col("adtype_cc_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("adtype_hit" , hit_default(col("adtype_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("unit_hit" , hit_default(col("unit_hit"), col("dev_id_illegal_flag") ) )
      .withColumn("long_top_tag",get_dmp_default(col("long_top_tag"), col("dev_id_illegal_flag") ) )
      .withColumn("middle_top_tag",get_dmp_default(col("middle_top_tag"), col("dev_id_illegal_flag") ) )
      .withColumn("short_top_tag",get_dmp_default(col("short_top_tag"), col("dev_id_illegal_flag") ) )
      .withColumn("long_tag_num",get_dmp_default(col("long_tag_num"), col("dev_id_illegal_flag") ) )
      .withColumn("middle_tag_num",get_dmp_default(col("middle_tag_num"), col("dev_id_illegal_flag") ) )
      .withColumn("short_tag_num",get_dmp_default(col("short_tag_num"), col("dev_id_illegal_flag") ) )
      .withColumn("long_pkg_num",get_dmp_default(col("long_pkg_num"), col("dev_id_illegal_flag") ) )
      .withColumn("middle_pkg_num",get_dmp_default(col("middle_pkg_num"), col("dev_id_illegal_flag") ) )
      .withColumn("short_pkg_num",get_dmp_default(col("short_pkg_num"), col("dev_id_illegal_flag") ) )
      .withColumn("install_pkg",get_dmp_default(col("install_pkg"), col("dev_id_illegal_flag") ) )
      .drop("dev_id_illegal_flag")

    processDF

  }

  
  /**
   * Returns "1" when the length is under 10 or the id matches one of the listed literals,
   * otherwise "0". For example, "abc123" has length 6 and gives "1", while a 36-character id not
   * in the list gives "0".
   */
  def get_dev_id_illeagl_flag = udf((dev_id: String) => {

    if (dev_id.length < 10 || dev_id == "" || dev_id == "0000000000000000" || dev_id == "000000000000000") {
      "1"
    } else {
      "0"
    }

  })


  /**
   * Only flag "1" replaces the value. Flag "0", null or any other flag passes s_hit through
   * unchanged.
   */
  def hit_default = udf((s_hit: String, new_id_flag: String) => {

    if (new_id_flag == "0") {
      s_hit
    } else if (new_id_flag == "1") {
      "" * 8 + "0"
    } else {
      s_hit
    }

  }) 

  /**
   * Uses the same three-way branch as hit_default, applied to the sort columns.
   */
  def sort_default = udf((s_sort: String, new_id_flag: String) => {

    if (new_id_flag == "0") {
      s_sort
    } else if (new_id_flag == "1") {
      "" * 8 + ""
    } else {
      s_sort
    }

  }) 

  /**
   * Flag "1" yields the literal "none" for tag and count columns alike. For example, long_tag_num
   * "5" on a flagged row becomes "none".
   */
  def get_dmp_default = udf((dmp_feature: String, new_id_flag: String) => {

    if (new_id_flag == "0") {
      dmp_feature
    } else if (new_id_flag == "1") {
      "none"
    } else {
      dmp_feature
    }

  }) 

}
