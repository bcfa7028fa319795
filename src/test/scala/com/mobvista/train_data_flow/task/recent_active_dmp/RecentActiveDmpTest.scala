/*
 * Three tests of the jobs that build daily device activity tables: each seeds Hive partitions or
 * an orc folder, runs the job's main for one day and compares the rows of that day's partition
 * with an expected map keyed by device.
 */
package com.mobvista.train_data_flow.task.recent_active_dmp

import com.mobvista.train_data_flow.JobTestSupport._
import org.junit.Assert._
import org.junit.Test

class RecentActiveDmpTest {
  /**
   * Turns a system list such as M,DSP into Set(M, DSP), so the checks do not depend on the order
   * in which the jobs write systems.
   */
  private def systems(s: String) = s.split(",").toSet

  // M devices (idfa/gaid, else imei, dev_id or the system id) and DSP devices of the day, with their systems
  @Test def recentActiveDevid(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    val ranker = "x,MNormalAlphaModelRanker"
    // Device expected per row: the idfa on ios; imei1 when gaid is 0; dev9 when imei is 000 as
    // well; sys1, the part of ext_sysId before the comma, when idfa is 0. The OtherRanker row is
    // expected to be left out.
    partition("dwh.ods_adn_trackingnew_request", "yyyy='2019', mm='12', dd='17'", Seq(
      ("ios", "IDFA-0000-0000-0001", "", "", "", "", ranker, "us"),
      ("android", "", "0", "imei1", "", "", ranker, "us"),
      ("android", "", "0", "000", "dev9", "", ranker, "cn"),
      ("ios", "0", "", "", "", "sys1,back1", ranker, "jp"),
      ("ios", "IDFA-0000-0000-0002", "", "", "", "", "OtherRanker", "us"))
      .toDF("platform", "idfa", "gaid", "imei", "dev_id", "ext_sysId", "strategy", "re"))
    // The DSP id equal to the first M row's idfa is expected to merge with it into one row with
    // systems M and DSP; the 0 device is expected to be dropped.
    partition("adn_dsp.log_adn_dsp_request_orc_hour", "yr='2019', mt='12', dt='17'",
      Seq(("IDFA-0000-0000-0001", "us"), ("gad1", "br"), ("0", "us")).toDF("googleadid", "rg"))
    RecentActiveDevid.main(Array("20191217", "oss://data-bucket.example/test/devid_daily/20191217"))
    val rows = ss.sql("select devid, region, system from generate_train_data.devid_daily where day='20191217'")
      .as[(String, String, String)].collect().map(r => (r._1, r._2) -> systems(r._3)).toMap
    assertEquals(Map(("IDFA-0000-0000-0001", "us") -> Set("M", "DSP"), ("imei1", "us") -> Set("M"),
      ("dev9", "cn") -> Set("M"), ("sys1", "jp") -> Set("M"), ("gad1", "br") -> Set("DSP")), rows)
  }

  // devices active in M within 7 days or in DSP within 14, joined with their dmp tags of the day
  @Test def recentActiveDmp(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    partition("generate_train_data.devid_daily", "day='20191218'", Seq(("DevA", "us", "M"), ("devb", "us", "M,DSP")).toDF("devid", "region", "system"))
    // 20191210 is 8 days before the run day, so DSP device devc is kept and M device devd is not;
    // deve, 17 days back, falls outside both windows.
    partition("generate_train_data.devid_daily", "day='20191210'", Seq(("devc", "us", "DSP"), ("devd", "us", "M")).toDF("devid", "region", "system"))
    partition("generate_train_data.devid_daily", "day='20191201'", Seq(("deve", "us", "DSP")).toDF("devid", "region", "system"))
    // Tag rows carry upper-case device ids while the result holds deva, so the expected match
    // ignores case.
    partition("dev.dm_interest_tag_orc", "year='2019', month='12', day='18', business='all'",
      Seq("deva", "devb", "devc", "devd", "deve").map(d => (d.toUpperCase, "phone", "ios", "tag_" + d)).toDF("device_id", "device_type", "platform", "tags"))
    RecentActiveDmp.main(Array("20191218", "oss://data-bucket.example/test/recent_active_dmp/20191218"))
    val rows = ss.sql("select devid, system, tags from dev.recent_active_dmp where day='20191218'")
      .as[(String, String, String)].collect().map(r => r._1 -> (systems(r._2), r._3)).toMap
    assertEquals(Map("deva" -> (Set("M"), "tag_deva"), "devb" -> (Set("M", "DSP"), "tag_devb"), "devc" -> (Set("DSP"), "tag_devc")), rows)
  }

  // one row a region of a recent M device (DSP on its first region), one DSP row for DSP-only devices
  @Test def newRecentActiveDmp(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    val m = """"m":{"dev_tag":"1","strategy":["a","MNormalAlphaModelRanker"],"region":["us","cn"],"last_date":"2019-12-18"}"""
    val dsp = """"dsp":{"dev_tag":"0","last_date":"2019-12-10","region":["br"]}"""
    val input = dir("dmp_input")
    // d1 gives a row for each m region, with DSP on us only; d2, whose m has dev_tag 0, gives one
    // DSP row with an empty region; d3, like d1 but for update_date 2019-11-01, and d4, whose
    // strategy lacks MNormalAlphaModelRanker, give none.
    Seq(("d1", "2019-12-18", s"{$m,$dsp}"), ("d2", "2019-12-17", s"""{"m":{"dev_tag":"0"},$dsp}"""),
      ("d3", "2019-11-01", s"{$m,$dsp}"), ("d4", "2019-12-18", """{"m":{"dev_tag":"1","strategy":["b"],"region":["us"],"last_date":"2019-12-18"}}"""))
      .toDF("device_id", "update_date", "ext_data").selectExpr("*", "'phone' as device_type", "'ios' as platform", "'t' as tags")
      .write.mode("overwrite").orc(input)
    NewRecentActiveDmp.main(Array("20191218", input, "oss://data-bucket.example/test/recent_active_dmp_new/20191218"))
    val rows = ss.sql("select devid, region, system from dev.recent_active_dmp_new where day='20191218'")
      .as[(String, String, String)].collect().toSet
    assertEquals(Set(("d1", "us", "M,DSP"), ("d1", "cn", "M"), ("d2", "", "DSP")), rows)
  }
}
