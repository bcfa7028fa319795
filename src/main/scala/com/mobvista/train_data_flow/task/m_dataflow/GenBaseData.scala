/*
 * Normalises a per-row feature table for a dataflow step. The combined new_id_flag column is split
 * into a flag and a device id, and the flag then drives per-column UDFs that either keep a feature
 * value or replace it with a fixed default. Rows with flag "1" get defaults for the hit, sort, DMP
 * and device-id columns, while flag "0" keeps the incoming values. Every default UDF reads the
 * rewritten new_id_flag, so the two splitting columns must come first, and a random integer column
 * is appended last.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

class GenBaseData(ss: SparkSession, processDF: DataFrame) extends Dataflow {

  override def returnFinalDataFrame(): DataFrame = {
    import ss.implicits._
    // dev_id is derived before new_id_flag is overwritten; swapping these two steps would make
    // get_origin_dev_id see only the bare flag and return "0".
    val baseDF = processDF
      .withColumn("dev_id", get_origin_dev_id(col("new_id_flag")))
      .withColumn("new_id_flag", get_new_id_flag(col("new_id_flag")))
      .withColumn("", hit_default(col(""), col("new_id_flag")))
      .withColumn("adtype_cc_cam_hit", hit_default(col("adtype_cc_cam_hit"), col("new_id_flag")))
      .withColumn("", hit_default(col(""), col("new_id_flag")))
      .withColumn("adtype_cam_hit", hit_default(col("adtype_cam_hit"), col("new_id_flag")))
      .withColumn("pkg_hit", hit_default(col("pkg_hit"), col("new_id_flag")))
      .withColumn("adtype_cc_pkg_hit", hit_default(col("adtype_cc_pkg_hit"), col("new_id_flag")))
      .withColumn("unit_cc_pkg_hit", hit_default(col("unit_cc_pkg_hit"), col("new_id_flag")))
      .withColumn("unit_pkg_hit", hit_default(col("unit_pkg_hit"), col("new_id_flag")))
      .withColumn("adtype_pkg_hit", hit_default(col("adtype_pkg_hit"), col("new_id_flag")))
      .withColumn("adtype_cc_pkg_sort", sort_default(col("adtype_cc_pkg_sort"), col("new_id_flag")))
      .withColumn("adtype_pkg_sort", sort_default(col("adtype_pkg_sort"), col("new_id_flag")))
      .withColumn("unit_cc_pkg_sort", sort_default(col("unit_cc_pkg_sort"), col("new_id_flag")))
      .withColumn("unit_pkg_sort", sort_default(col("unit_pkg_sort"), col("new_id_flag")))
      .withColumn("adtype_cc_hit", hit_default(col("adtype_cc_hit"), col("new_id_flag")))
      .withColumn("adtype_hit", hit_default(col("adtype_hit"), col("new_id_flag")))
      .withColumn("unit_hit", hit_default(col("unit_hit"), col("new_id_flag")))
      .withColumn("long_top_tag", get_dmp_default(col("long_top_tag"), col("new_id_flag")))
      .withColumn("middle_top_tag", get_dmp_default(col("middle_top_tag"), col("new_id_flag")))
      .withColumn("short_top_tag", get_dmp_default(col("short_top_tag"), col("new_id_flag")))
      .withColumn("long_tag_num", get_dmp_default(col("long_tag_num"), col("new_id_flag")))
      .withColumn("middle_tag_num", get_dmp_default(col("middle_tag_num"), col("new_id_flag")))
      .withColumn("short_tag_num", get_dmp_default(col("short_tag_num"), col("new_id_flag")))
      .withColumn("long_pkg_num", get_dmp_default(col("long_pkg_num"), col("new_id_flag")))
      .withColumn("middle_pkg_num", get_dmp_default(col("middle_pkg_num"), col("new_id_flag")))
      .withColumn("short_pkg_num", get_dmp_default(col("short_pkg_num"), col("new_id_flag")))
      .withColumn("install_pkg", get_dmp_default(col("install_pkg"), col("new_id_flag")))
      .withColumn("idfa", get_idfa_default(col("platform"), col("idfa"), col("new_id_flag")))
      .withColumn("gaid", get_gaid_default(col("platform"), col("gaid"), col("new_id_flag")))
      .withColumn("rand", get_rand())

    // Spark transformations are lazy, so none of these UDFs run until the caller triggers an
    // action on the returned frame.
    baseDF

  }

  /**
   * Takes no input and returns an integer from 0 to 1999999999 for each row; no seed is set, so
   * the values are not reproducible.
   */
  def get_rand: UserDefinedFunction = udf(() => {
    scala.util.Random.nextInt(2000000000)
  })

  // the incoming new_id_flag column holds "<flag>_<dev_id>"
  def get_new_id_flag: UserDefinedFunction = udf((flag_dev_id: String) => {
    var re: String = "0"
    val newIdFlag = flag_dev_id.split("_", -1)(0)
    re = newIdFlag
    re
  })

  /**
   * Keeps the "0" default unless the string splits into exactly two parts: "1_abc" gives "abc",
   * while "abc" or "1_a_b" give "0". The -1 limit keeps trailing empty parts, so "1_" yields an
   * empty id.
   */
  def get_origin_dev_id: UserDefinedFunction = udf((flag_dev_id: String) => {
    var re: String = "0"
    val part = flag_dev_id.split("_", -1)
    if (part.length == 2) {
      re = part(1)
    }
    re
  })

  /**
   * Flag "0" passes the idfa through; flag "1" gives "0" when platform is "2" and "none"
   * otherwise; any other flag gives "none".
   */
  def get_idfa_default: UserDefinedFunction = udf((platform: String, idfa: String, newIdFlag: String) => {

    var re: String = ""
    if (newIdFlag == "0") {
      re = idfa
    } else if (newIdFlag == "1") {
      if (platform == "2") {
        re = "0"
      } else {
        re = "none"
      }

    } else {
      re = "none"
    }
    re

  })

  /**
   * Mirrors get_idfa_default but checks platform "1": flag "1" with platform "1" yields "0", and
   * with platform "2" yields "none".
   */
  def get_gaid_default: UserDefinedFunction = udf((platform: String, gaid: String, newIdFlag: String) => {
    var re: String = ""
    if (newIdFlag == "0") {
      re = gaid
    } else if (newIdFlag == "1") {
      if (platform == "1") {
        re = "0"
      } else {
        re = "none"
      }

    } else {
      re = "none"
    }
    re

  })

  /**
   * Only flag "1" replaces the hit value; "0" and unknown flags keep the input unchanged.
   */
  def hit_default: UserDefinedFunction = udf((hit: String, newIdFlag: String) => {
    var re: String = ""
    if (newIdFlag == "0") {
      re = hit
    } else if (newIdFlag == "1") {
      re = "" * 8 + "0"
    } else {
      re = hit
    }
    re

  })

  /**
   * Uses the same branching as hit_default, applied to the sort columns.
   */
  def sort_default: UserDefinedFunction = udf((sort: String, newIdFlag: String) => {
    var re: String = ""
    if (newIdFlag == "0") {
      re = sort
    } else if (newIdFlag == "1") {
      re = "" * 8 + ""
    } else {
      re = sort
    }
    re

  })

  /**
   * Flag "1" turns a DMP feature into "none"; every other flag keeps it, so unlike the idfa and
   * gaid defaults, unknown flags do not blank the value.
   */
  def get_dmp_default: UserDefinedFunction = udf((dmp_feature: String, newIdFlag: String) => {
    var re: String = ""
    if (newIdFlag == "0") {
      re = dmp_feature
    } else if (newIdFlag == "1") {
      re = "none"
    } else {
      re = dmp_feature
    }
    re

  })
}
