/*
 * Declares the Spark SQL row layouts this program uses as plain immutable values. They cover wide
 * per-request log rows, history and feature rows, narrow lookup tables keyed by campaign, app or
 * creative, and small per-device tag tables. Every column in every StructType here is StringType
 * and nullable, so any number, label or id read through these layouts arrives as a string or null
 * and must be cast or parsed by the code that uses it. Spark pairs Row values and delimited input
 * columns with these fields by position, so field order is part of the contract, not only the
 * names.
 */
package com.mobvista.train_data_flow.entity

import org.apache.spark.sql.types._

/**
 * Holds only values and one case class, with no methods or mutable state. Scala builds every val
 * here once, together, the first time any member of the object is touched, and all callers then
 * share those same StructType instances.
 */
object Schema {
  /**
   * Equals the literal true and is only used as a nullable flag, so fields written with TRUE and
   * with true produce identical StructFields. Being private, it cannot be referenced from outside,
   * and changing it would make the marked key columns non-nullable while their neighbours stay
   * nullable.
   */
  private val TRUE = true

  /**
   * A 55-column log layout that runs from key through the creative and template columns to
   * new_id_flag, placement_id, ivr_label and request. It has no filter_sign column and none of the
   * bid and price columns that LOG_SCHEMA carries, so rows in one layout cannot be read with the
   * other by position. Adding or moving a field shifts every later column when input is mapped
   * positionally, so a row of 55 values must keep exactly this order.
   */
  val GET_CASSANDRA_SCHEMA = StructType(Array(
    StructField("key", StringType, nullable = true),
    StructField("log_type", StringType, nullable = true),
    StructField("ctr_label", StringType, nullable = true),
    StructField("cvr_label", StringType, nullable = true),
    StructField("week", StringType, nullable = true),
    StructField("hour", StringType, nullable = true),
    StructField("publisher_id", StringType, nullable = true),
    StructField("app_id", StringType, nullable = true),
    StructField("unit_id", StringType, nullable = true),
    StructField("advertiser_id", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true),
    StructField("scenario", StringType, nullable = true),
    StructField("ad_type", StringType, nullable = true),
    StructField("image_size", StringType, nullable = true),
    StructField("platform", StringType, nullable = true),
    StructField("dev_id", StringType, nullable = true),
    StructField("os_version", StringType, nullable = true),
    StructField("sdk_version", StringType, nullable = true),
    StructField("device_model", StringType, nullable = true),
    StructField("orientation", StringType, nullable = true),
    StructField("country_code", StringType, nullable = true),
    StructField("language", StringType, nullable = true),
    StructField("network_type", StringType, nullable = true),
    StructField("mcc_mnc", StringType, nullable = true),
    StructField("campaigns", StringType, nullable = true),
    StructField("extra3", StringType, nullable = true),
    StructField("extra5", StringType, nullable = true),
    StructField("extra9", StringType, nullable = true),
    StructField("redu", StringType, nullable = true),
    StructField("app_version", StringType, nullable = true),
    StructField("device_brand", StringType, nullable = true),
    StructField("city_code", StringType, nullable = true),
    StructField("ext_nativeVideo", StringType, nullable = true),
    StructField("change_type", StringType, nullable = true),
    StructField("md5", StringType, nullable = true),
    StructField("playable_id", StringType, nullable = true),
    StructField("playable_md5", StringType, nullable = true),
    StructField("template_group", StringType, nullable = true),
    StructField("video_template", StringType, nullable = true),
    StructField("endcard_template", StringType, nullable = true),
    StructField("minicard_template", StringType, nullable = true),
    StructField("third_party", StringType, nullable = true),
    StructField("allow_playable", StringType, nullable = true),
    StructField("ext_playable", StringType, nullable = true),
    StructField("endcard_id", StringType, nullable = true),
    StructField("endcard_md5", StringType, nullable = true),
    StructField("video_endcard", StringType, nullable = true),
    StructField("is_creative3", StringType, nullable = true),
    StructField("is_fullscreen", StringType, nullable = true),
    StructField("ext_brand", StringType, nullable = true),
    StructField("ext_model", StringType, nullable = true),
    StructField("new_id_flag", StringType, nullable = true),
    StructField("placement_id", StringType, nullable = true),
    StructField("ivr_label", StringType, nullable = true),
    StructField("request", StringType, nullable = true))
  )

  /**
   * The 63-column log layout, a superset in spirit of GET_CASSANDRA_SCHEMA. It inserts filter_sign
   * as the second column, adds m201_md5_short between ext_model and new_id_flag, and ends with
   * bid_type, price, estimate_ivr, cost_type, max_floor, trynew_type, server_ip and
   * trynew_creative, while dropping ivr_label and request. Because price and the other
   * numeric-looking columns are strings here, any comparison or sum needs an explicit cast first,
   * and a non-numeric string casts to null.
   */
  val LOG_SCHEMA = StructType(Array(
    StructField("key", StringType, nullable = true),
    StructField("filter_sign", StringType, nullable = true),
    StructField("log_type", StringType, nullable = true),
    StructField("ctr_label", StringType, nullable = true),
    StructField("cvr_label", StringType, nullable = true),
    StructField("week", StringType, nullable = true),
    StructField("hour", StringType, nullable = true),
    StructField("publisher_id", StringType, nullable = true),
    StructField("app_id", StringType, nullable = true),
    StructField("unit_id", StringType, nullable = true),
    StructField("advertiser_id", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true),
    StructField("scenario", StringType, nullable = true),
    StructField("ad_type", StringType, nullable = true),
    StructField("image_size", StringType, nullable = true),
    StructField("platform", StringType, nullable = true),
    StructField("dev_id", StringType, nullable = true),
    StructField("os_version", StringType, nullable = true),
    StructField("sdk_version", StringType, nullable = true),
    StructField("device_model", StringType, nullable = true),
    StructField("orientation", StringType, nullable = true),
    StructField("country_code", StringType, nullable = true),
    StructField("language", StringType, nullable = true),
    StructField("network_type", StringType, nullable = true),
    StructField("mcc_mnc", StringType, nullable = true),
    StructField("campaigns", StringType, nullable = true),
    StructField("extra3", StringType, nullable = true),
    StructField("extra5", StringType, nullable = true),
    StructField("extra9", StringType, nullable = true),
    StructField("redu", StringType, nullable = true),
    StructField("app_version", StringType, nullable = true),
    StructField("device_brand", StringType, nullable = true),
    StructField("city_code", StringType, nullable = true),
    StructField("ext_nativeVideo", StringType, nullable = true),
    StructField("change_type", StringType, nullable = true),
    StructField("md5", StringType, nullable = true),
    StructField("playable_id", StringType, nullable = true),
    StructField("playable_md5", StringType, nullable = true),
    StructField("template_group", StringType, nullable = true),
    StructField("video_template", StringType, nullable = true),
    StructField("endcard_template", StringType, nullable = true),
    StructField("minicard_template", StringType, nullable = true),
    StructField("third_party", StringType, nullable = true),
    StructField("allow_playable", StringType, nullable = true),
    StructField("ext_playable", StringType, nullable = true),
    StructField("endcard_id", StringType, nullable = true),
    StructField("endcard_md5", StringType, nullable = true),
    StructField("video_endcard", StringType, nullable = true),
    StructField("is_creative3", StringType, nullable = true),
    StructField("is_fullscreen", StringType, nullable = true),
    StructField("ext_brand", StringType, nullable = true),
    StructField("ext_model", StringType, nullable = true),
    StructField("m201_md5_short", StringType, nullable = true),
    StructField("new_id_flag", StringType, nullable = true),
    StructField("placement_id", StringType, nullable = true),
    StructField("bid_type", StringType, nullable = true),
    StructField("price", StringType, nullable = true),
    StructField("estimate_ivr", StringType, nullable = true),
    StructField("cost_type", StringType, nullable = true),
    StructField("max_floor", StringType, nullable = true),
    StructField("trynew_type", StringType, nullable = true),
    StructField("server_ip", StringType, nullable = true),
    StructField("trynew_creative", StringType, nullable = true))
  )

  /**
   * A 42-column joined history row. It places the labels and extra5 right after key, then log
   * dimensions, then appid_category with the same name as in APP_SCHEMA, and the package_*,
   * direct, dmp_tag, jump_count and detect_type columns as named in CAMPAIGN_SCHEMA. It ends with
   * vta, cpe, rank, dev_id, idfa and gaid. Minus key, and with the two label columns renamed, its
   * first 39 columns and last two are the ones that open and close BaselineSchema in the same
   * order, so changes here usually need the matching change there.
   */
  val HIS_LOG_SCHEMA = StructType(Array(
    StructField("key", StringType, nullable = TRUE),
    StructField("ctr_label", StringType, nullable = TRUE),
    StructField("cvr_label", StringType, nullable = TRUE),
    StructField("extra5", StringType, nullable = TRUE),
    StructField("week", StringType, nullable = TRUE),
    StructField("hour", StringType, nullable = TRUE),
    StructField("language", StringType, nullable = true),
    StructField("country_code", StringType, nullable = true),
    StructField("appid_category", StringType, nullable = true),
    StructField("app_id", StringType, nullable = true),
    StructField("unit_id", StringType, nullable = true),
    StructField("device_model", StringType, nullable = true),
    StructField("mcc_mnc", StringType, nullable = true),
    StructField("device_brand", StringType, nullable = true),
    StructField("platform", StringType, nullable = true),
    StructField("image_size", StringType, nullable = true),
    StructField("orientation", StringType, nullable = true),
    StructField("network_type", StringType, nullable = true),
    StructField("os_version", StringType, nullable = true),
    StructField("sdk_version", StringType, nullable = true),
    StructField("ad_type", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true),
    StructField("package_name", StringType, nullable = true),
    StructField("package_rate", StringType, nullable = true),
    StructField("package_size", StringType, nullable = true),
    StructField("package_category", StringType, nullable = true),
    StructField("direct", StringType, nullable = true),
    StructField("dmp_tag", StringType, nullable = true),
    StructField("package_install_num", StringType, nullable = true),
    StructField("package_subcategory", StringType, nullable = true),
    StructField("package_total_rating_num", StringType, nullable = true),
    StructField("package_comment_count", StringType, nullable = true),
    StructField("advertiser_id", StringType, nullable = true),
    StructField("jump_count", StringType, nullable = true),
    StructField("detect_type", StringType, nullable = true),
    StructField("app_version", StringType, nullable = true),
    StructField("vta",StringType,nullable = true),
    StructField("cpe",StringType,nullable = true),
    StructField("rank",StringType,nullable = true),
    StructField("dev_id", StringType, nullable = true),
    StructField("idfa", StringType, nullable = true),
    StructField("gaid", StringType, nullable = true)
  ))

  /**
   * A 36-column log layout that keeps the first 30 columns of LOG_SCHEMA, from key through redu,
   * in the same order. It then inserts price_in before app_version and stops at md5. It has no
   * change_type, creative, template or bid columns. A positional reader fed LOG_SCHEMA rows would
   * place app_version's value under price_in from the 31st column on, so each source needs its own
   * layout.
   */
  val LOG_SCHEMA_NEW = StructType(Array(
    StructField("key", StringType, nullable = TRUE),
    StructField("filter_sign", StringType, nullable = true),
    StructField("log_type", StringType, nullable = true),
    StructField("ctr_label", StringType, nullable = true),
    StructField("cvr_label", StringType, nullable = true),
    StructField("week", StringType, nullable = true),
    StructField("hour", StringType, nullable = true),
    StructField("publisher_id", StringType, nullable = true),
    StructField("app_id", StringType, nullable = true),
    StructField("unit_id", StringType, nullable = true),
    StructField("advertiser_id", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true),
    StructField("scenario", StringType, nullable = true),
    StructField("ad_type", StringType, nullable = true),
    StructField("image_size", StringType, nullable = true),
    StructField("platform", StringType, nullable = true),
    StructField("dev_id", StringType, nullable = true),
    StructField("os_version", StringType, nullable = true),
    StructField("sdk_version", StringType, nullable = true),
    StructField("device_model", StringType, nullable = true),
    StructField("orientation", StringType, nullable = true),
    StructField("country_code", StringType, nullable = true),
    StructField("language", StringType, nullable = true),
    StructField("network_type", StringType, nullable = true),
    StructField("mcc_mnc", StringType, nullable = true),
    StructField("campaigns", StringType, nullable = true),
    StructField("extra3", StringType, nullable = true),
    StructField("extra5", StringType, nullable = true),
    StructField("extra9", StringType, nullable = true),
    StructField("redu", StringType, nullable = true),
    StructField("price_in", StringType, nullable = true),
    StructField("app_version", StringType, nullable = true),
    StructField("device_brand", StringType, nullable = true),
    StructField("city_code", StringType, nullable = true),
    StructField("ext_nativeVideo", StringType, nullable = true),
    StructField("md5", StringType, nullable = true))
  )

  /**
   * A 14-column campaign attribute table. Its key columns are campaign_id_new and
   * advertiser_id_new rather than campaign_id and advertiser_id, so they do not collide with the
   * id columns of the log layouts when both sides are placed in one frame. The remaining
   * package_*, direct, dmp_tag, jump_count and detect_type names are the ones HIS_LOG_SCHEMA and
   * BaselineSchema use unchanged.
   */
  val CAMPAIGN_SCHEMA = StructType(Array(
    StructField("campaign_id_new", StringType, nullable = TRUE),
    StructField("package_size", StringType, nullable = true),
    StructField("package_install_num", StringType, nullable = true),
    StructField("detect_type", StringType, nullable = true),
    StructField("package_name", StringType, nullable = true),
    StructField("package_subcategory", StringType, nullable = true),
    StructField("package_total_rating_num", StringType, nullable = true),
    StructField("jump_count", StringType, nullable = true),
    StructField("direct", StringType, nullable = true),
    StructField("advertiser_id_new", StringType, nullable = true),
    StructField("package_category", StringType, nullable = true),
    StructField("dmp_tag", StringType, nullable = true),
    StructField("package_rate", StringType, nullable = true),
    StructField("package_comment_count", StringType, nullable = true))
  )

  /**
   * A two-column campaign table that pairs campaign_id_new with dmp_tag_new. The suffixed tag name
   * keeps it distinct from the dmp_tag column of CAMPAIGN_SCHEMA when both tables meet in one
   * frame.
   */
  val CAMPAIGN_SCHEMA_NEW = StructType(Array(
    StructField("campaign_id_new", StringType, nullable = TRUE),
    StructField("dmp_tag_new", StringType, nullable = true))
  )

  /**
   * A ten-column creative and material table keyed by creative_id. The video and resolution
   * attributes such as bit_rate, video_length and video_size are strings like every other column
   * here, so sizes and lengths need casting before any arithmetic.
   */
  val MATERIAL_SCHEMA = StructType(Array(
    StructField("creative_id", StringType, nullable = TRUE),
    StructField("material_id", StringType, nullable = true),
    StructField("resource_type", StringType, nullable = true),
    StructField("creative_pkg_name", StringType, nullable = true),
    StructField("mime", StringType, nullable = true),
    StructField("bit_rate", StringType, nullable = true),
    StructField("video_resolution", StringType, nullable = true),
    StructField("video_length", StringType, nullable = true),
    StructField("video_size", StringType, nullable = true),
    StructField("resolution", StringType, nullable = true))
  )

  /**
   * Maps app_id_new to appid_category. The suffixed key stays apart from the app_id column of the
   * log layouts, while the category column keeps the exact name HIS_LOG_SCHEMA and BaselineSchema
   * carry.
   */
  val APP_SCHEMA = StructType(Array(
    StructField("app_id_new", StringType, nullable = TRUE),
    StructField("appid_category", StringType, nullable = true))
  )

  /**
   * The same two-column app table as APP_SCHEMA, except that the category is named
   * appid_category_new. That way it can sit beside an existing appid_category column without a
   * name clash.
   */
  val APP_SCHEMA_NEW = StructType(Array(
    StructField("app_id_new", StringType, nullable = TRUE),
    StructField("appid_category_new", StringType, nullable = true))
  )

  /**
   * A four-column per-key tag row. join_key_A and currentTime are the same leading pair used by
   * InsList and DmpUserInfo, so rows of the three layouts line up on those columns, while history
   * and dmpTag carry the tag payload as plain strings.
   */
  val UserHisDmpTag = StructType(Array(
    StructField("join_key_A", StringType, nullable = TRUE),
    StructField("currentTime", StringType, nullable = true),
    StructField("history", StringType, nullable = true),
    StructField("dmpTag", StringType, nullable = true))
  )

  /**
   * A three-column install row that shares its join_key_A and currentTime pair with UserHisDmpTag
   * and DmpUserInfo. install_pkg has the same name as the install column of DmpUserInfo, so both
   * layouts offer that column under one name.
   */
  val InsList = StructType(Array(
    StructField("join_key_A", StringType, nullable = TRUE),
    StructField("currentTime", StringType, nullable = true),
    StructField("install_pkg", StringType, nullable = true))
  )

  /**
   * A three-column row of extra5, dev_id and campaign_id. These names match the log layouts
   * exactly, so these rows need no renaming to line up with log columns of the same names.
   */
  val AddDevice = StructType(Array(
    StructField("extra5", StringType, nullable = TRUE),
    StructField("dev_id", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true))
  )

  /**
   * The 139-column training row. Its first 39 columns follow HIS_LOG_SCHEMA from ctr_label through
   * dev_id, with key dropped and the labels renamed label_ctr and label_cvr. It then adds 97
   * counter and tag columns: imp, clk and ins triples per cam, pkg, unit and adtype grouping, one,
   * two and three pkg slots of four columns each, the adtype_appid columns, and long, middle and
   * short tag summaries. It ends with idfa, gaid and dev_install_pkg. A Row for it needs all 139
   * values in this order.
   */
  val BaselineSchema = StructType(Array(
    StructField("label_ctr", StringType, nullable = true),
    StructField("label_cvr", StringType, nullable = true),
    StructField("extra5", StringType, nullable = true),
    StructField("week", StringType, nullable = true),
    StructField("hour", StringType, nullable = true),
    StructField("language", StringType, nullable = true),
    StructField("country_code", StringType, nullable = true),
    StructField("appid_category", StringType, nullable = true),
    StructField("app_id", StringType, nullable = true),
    StructField("unit_id", StringType, nullable = true),
    StructField("device_model", StringType, nullable = true),
    StructField("mcc_mnc", StringType, nullable = true),
    StructField("device_brand", StringType, nullable = true),
    StructField("platform", StringType, nullable = true),
    StructField("image_size", StringType, nullable = true),
    StructField("orientation", StringType, nullable = true),
    StructField("network_type", StringType, nullable = true),
    StructField("os_version", StringType, nullable = true),
    StructField("sdk_version", StringType, nullable = true),
    StructField("ad_type", StringType, nullable = true),
    StructField("campaign_id", StringType, nullable = true),
    StructField("package_name", StringType, nullable = true),
    StructField("package_rate", StringType, nullable = true),
    StructField("package_size", StringType, nullable = true),
    StructField("package_category", StringType, nullable = true),
    StructField("direct", StringType, nullable = true),
    StructField("dmp_tag", StringType, nullable = true),
    StructField("package_install_num", StringType, nullable = true),
    StructField("package_subcategory", StringType, nullable = true),
    StructField("package_total_rating_num", StringType, nullable = true),
    StructField("package_comment_count", StringType, nullable = true),
    StructField("advertiser_id", StringType, nullable = true),
    StructField("jump_count", StringType, nullable = true),
    StructField("detect_type", StringType, nullable = true),
    StructField("app_version", StringType, nullable = true),
    StructField("vta",StringType,nullable = true),
    StructField("cpe",StringType,nullable = true),
    StructField("rank",StringType,nullable = true),
    StructField("dev_id", StringType, nullable = true),
    StructField("cam_his_imp",StringType,nullable = true),
    StructField("cam_his_clk",StringType,nullable = true),
    StructField("cam_his_ins",StringType,nullable = true),
    StructField("adtype_cc_cam_his_imp",StringType,nullable = true),
    StructField("adtype_cc_cam_his_clk",StringType,nullable = true),
    StructField("adtype_cc_cam_his_ins",StringType,nullable = true),
    StructField("unit_cc_cam_his_imp",StringType,nullable = true),
    StructField("unit_cc_cam_his_clk",StringType,nullable = true),
    StructField("unit_cc_cam_his_ins",StringType,nullable = true),
    StructField("adtype_cam_his_imp",StringType,nullable = true),
    StructField("adtype_cam_his_clk",StringType,nullable = true),
    StructField("adtype_cam_his_ins",StringType,nullable = true),
    StructField("pkg_his_imp",StringType,nullable = true),
    StructField("pkg_his_clk",StringType,nullable = true),
    StructField("pkg_his_ins",StringType,nullable = true),
    StructField("adtype_cc_pkg_his_imp",StringType,nullable = true),
    StructField("adtype_cc_pkg_his_clk",StringType,nullable = true),
    StructField("adtype_cc_pkg_his_ins",StringType,nullable = true),
    StructField("unit_cc_pkg_his_imp",StringType,nullable = true),
    StructField("unit_cc_pkg_his_clk",StringType,nullable = true),
    StructField("unit_cc_pkg_his_ins",StringType,nullable = true),
    StructField("unit_pkg_his_imp",StringType,nullable = true),
    StructField("unit_pkg_his_clk",StringType,nullable = true),
    StructField("unit_pkg_his_ins",StringType,nullable = true),
    StructField("adtype_pkg_his_imp",StringType,nullable = true),
    StructField("adtype_pkg_his_clk",StringType,nullable = true),
    StructField("adtype_pkg_his_ins",StringType,nullable = true),
    StructField("adtype_cc_one_pkg",StringType,nullable = true),
    StructField("adtype_cc_one_pkg_imp",StringType,nullable = true),
    StructField("adtype_cc_one_pkg_clk",StringType,nullable = true),
    StructField("adtype_cc_one_pkg_ins",StringType,nullable = true),
    StructField("adtype_cc_two_pkg",StringType,nullable = true),
    StructField("adtype_cc_two_pkg_imp",StringType,nullable = true),
    StructField("adtype_cc_two_pkg_clk",StringType,nullable = true),
    StructField("adtype_cc_two_pkg_ins",StringType,nullable = true),
    StructField("adtype_cc_three_pkg",StringType,nullable = true),
    StructField("adtype_cc_three_pkg_imp",StringType,nullable = true),
    StructField("adtype_cc_three_pkg_clk",StringType,nullable = true),
    StructField("adtype_cc_three_pkg_ins",StringType,nullable = true),
    StructField("adtype_one_pkg",StringType,nullable = true),
    StructField("adtype_one_pkg_imp",StringType,nullable = true),
    StructField("adtype_one_pkg_clk",StringType,nullable = true),
    StructField("adtype_one_pkg_ins",StringType,nullable = true),
    StructField("adtype_two_pkg",StringType,nullable = true),
    StructField("adtype_two_pkg_imp",StringType,nullable = true),
    StructField("adtype_two_pkg_clk",StringType,nullable = true),
    StructField("adtype_two_pkg_ins",StringType,nullable = true),
    StructField("adtype_three_pkg",StringType,nullable = true),
    StructField("adtype_three_pkg_imp",StringType,nullable = true),
    StructField("adtype_three_pkg_clk",StringType,nullable = true),
    StructField("adtype_three_pkg_ins",StringType,nullable = true),
    StructField("unit_cc_one_pkg",StringType,nullable = true),
    StructField("unit_cc_one_pkg_imp",StringType,nullable = true),
    StructField("unit_cc_one_pkg_clk",StringType,nullable = true),
    StructField("unit_cc_one_pkg_ins",StringType,nullable = true),
    StructField("unit_cc_two_pkg",StringType,nullable = true),
    StructField("unit_cc_two_pkg_imp",StringType,nullable = true),
    StructField("unit_cc_two_pkg_clk",StringType,nullable = true),
    StructField("unit_cc_two_pkg_ins",StringType,nullable = true),
    StructField("unit_cc_three_pkg",StringType,nullable = true),
    StructField("unit_cc_three_pkg_imp",StringType,nullable = true),
    StructField("unit_cc_three_pkg_clk",StringType,nullable = true),
    StructField("unit_cc_three_pkg_ins",StringType,nullable = true),
    StructField("unit_one_pkg",StringType,nullable = true),
    StructField("unit_one_pkg_imp",StringType,nullable = true),
    StructField("unit_one_pkg_clk",StringType,nullable = true),
    StructField("unit_one_pkg_ins",StringType,nullable = true),
    StructField("unit_two_pkg",StringType,nullable = true),
    StructField("unit_two_pkg_imp",StringType,nullable = true),
    StructField("unit_two_pkg_clk",StringType,nullable = true),
    StructField("unit_two_pkg_ins",StringType,nullable = true),
    StructField("unit_three_pkg",StringType,nullable = true),
    StructField("unit_three_pkg_imp",StringType,nullable = true),
    StructField("unit_three_pkg_clk",StringType,nullable = true),
    StructField("unit_three_pkg_ins",StringType,nullable = true),
    StructField("adtype_cc_his_imp",StringType,nullable = true),
    StructField("adtype_cc_his_clk",StringType,nullable = true),
    StructField("adtype_cc_his_ins",StringType,nullable = true),
    StructField("adtype_his_imp",StringType,nullable = true),
    StructField("adtype_his_clk",StringType,nullable = true),
    StructField("adtype_his_ins",StringType,nullable = true),
    StructField("unit_his_imp",StringType,nullable = true),
    StructField("unit_his_clk",StringType,nullable = true),
    StructField("unit_his_ins",StringType,nullable = true),
    StructField("adtype_appid_is_first_req",StringType,nullable = true),
    StructField("adtype_appid_is_first_imp",StringType,nullable = true),
    StructField("adtype_appid_imp",StringType,nullable = true),
    StructField("adtype_appid_clk",StringType,nullable = true),
    StructField("long_top_tag",StringType,nullable = true),
    StructField("middle_top_tag",StringType,nullable = true),
    StructField("short_top_tag",StringType,nullable = true),
    StructField("long_pkg_num",StringType,nullable = true),
    StructField("middle_pkg_num",StringType,nullable = true),
    StructField("short_pkg_num",StringType,nullable = true),
    StructField("long_tag_num",StringType,nullable = true),
    StructField("middle_tag_num",StringType,nullable = true),
    StructField("short_tag_num",StringType,nullable = true),
    StructField("idfa", StringType, nullable = true),
    StructField("gaid", StringType, nullable = true),
    StructField("dev_install_pkg", StringType, nullable = true)
  ))

  /**
   * A 15-column request summary keyed by dev_id_new and extra5_new. The suffixes keep them apart
   * from dev_id and extra5 in the log layouts. The other 13 columns, adtype through unit_pkg, use
   * the same grouping names that prefix the history counter columns of BaselineSchema, such as
   * adtype_cc_cam for adtype_cc_cam_his_imp. Every field is flagged TRUE, which makes it nullable
   * like the rest.
   */
  val REQUEST_LOG = StructType(Array(
    StructField("dev_id_new", StringType, nullable = TRUE),
    StructField("extra5_new",StringType, nullable = TRUE),
    StructField("adtype",StringType, nullable = TRUE),
    StructField("adtype_appid",StringType, nullable = TRUE),
    StructField("adtype_cam",StringType, nullable = TRUE),
    StructField("adtype_cc",StringType, nullable = TRUE),
    StructField("adtype_cc_cam",StringType, nullable = TRUE),
    StructField("adtype_cc_pkg",StringType, nullable = TRUE),
    StructField("adtype_pkg",StringType, nullable = TRUE),
    StructField("cam",StringType, nullable = TRUE),
    StructField("pkg",StringType, nullable = TRUE),
    StructField("unit",StringType, nullable = TRUE),
    StructField("unit_cc_cam",StringType, nullable = TRUE),
    StructField("unit_cc_pkg",StringType, nullable = TRUE),
    StructField("unit_pkg",StringType, nullable = TRUE))
  )

  /**
   * A typed two-string record rather than a StructType, pairing vta_key_new with rank. Defined at
   * the top level of an object, it can be turned into a typed Dataset through the usual Spark
   * implicit encoders, and its rank field has the same name as the rank column in HIS_LOG_SCHEMA
   * and BaselineSchema.
   */
  case class Board_Rank(vta_key_new:String, rank:String)

  /**
   * A 21-column creative feature row keyed by key. Several attributes come in pairs suffixed 106
   * and 201, such as creative, material, resolution, ctime, utime, creative_pkg_name and
   * resource_type. The column names, video_lenght included, must be matched exactly as written by
   * any code that selects them.
   */
  val MOOC_FEATURE = StructType(Array(
    StructField("key", StringType, nullable = true),
    StructField("video_ratio", StringType, nullable = true),
    StructField("screen_ratio", StringType, nullable = true),
    StructField("creative_106", StringType, nullable = true),
    StructField("creative_201", StringType, nullable = true),
    StructField("material_106", StringType, nullable = true),
    StructField("material_201", StringType, nullable = true),
    StructField("bit_rate", StringType, nullable = true),
    StructField("resolution_106", StringType, nullable = true),
    StructField("resolution_201", StringType, nullable = true),
    StructField("video_lenght", StringType, nullable = true),
    StructField("video_size", StringType, nullable = true),
    StructField("screen_size", StringType, nullable = true),
    StructField("ctime_106", StringType, nullable = true),
    StructField("utime_106", StringType, nullable = true),
    StructField("ctime_201", StringType, nullable = true),
    StructField("utime_201", StringType, nullable = true),
    StructField("creative_pkg_name_106", StringType, nullable = true),
    StructField("resource_type_106", StringType, nullable = true),
    StructField("creative_pkg_name_201", StringType, nullable = true),
    StructField("resource_type_201", StringType, nullable = true))
  )

  /**
   * A four-column user row that starts with the join_key_A and currentTime pair of UserHisDmpTag
   * and InsList. It then holds dmp_tag_t and install_pkg, so one row carries both the tag value
   * and the install column under names that differ from dmpTag in UserHisDmpTag.
   */
  val DmpUserInfo = StructType(Array(
    StructField("join_key_A", StringType, nullable = true),
    StructField("currentTime", StringType, nullable = true),
    StructField("dmp_tag_t", StringType, nullable = true),
    StructField("install_pkg", StringType, nullable = true))
  )
}
