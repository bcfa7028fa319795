package com.mobvista.train_data_flow.task

import com.mobvista.train_data_flow.JobTestSupport._
import com.mobvista.train_data_flow.common.utils.DateUtils
import com.mobvista.train_data_flow.task.delay_model_gen_data.ReplaceAdtype
import com.mobvista.train_data_flow.task.nn_fe.CombineSchema
import com.mobvista.train_data_flow.task.uhdii_old.GenUserHistoryDmpTag
import org.junit.Assert._
import org.junit.Test

class OtherJobsTest {

  // blacklisted rows dropped; prefixed single and crossed features hashed and numbered; id, label, time;
  // an empty field (read as null) gives no feature
  @Test def combineSchema(): Unit = {
    val conf = "s3://datalake.example/analyst_a/fe_conf/"
    write(conf + "column_name", Seq("0 extra5", "1 campaign_id", "2 unit_id", "3 advertiser_id", "4 ad_type", "5 country_code",
      "6 platform", "7 label_cvr"))
    write(conf + "combine_schema_ivr", Seq("# features", "ad_type", "country_code#platform"))
    write(conf + "removed_feature.dat", Seq("unit_id u2,u9", "advertiser_id a9", "campaign_id 109"))
    write("s3://datalake.example/dataplatform/DataWareHouse/offline/generate_train_data/dp_baseline/20181025/2018102523/part-0", Seq(
      Seq("5dfaf5c0aaaa|x", "101", "u1", "a1", "rv", "us", "ios", "1"), Seq("5dfaf5c0bbbb|y", "102", "u2", "a2", "iv", "cn", "android", "0"),
      Seq("zz", "103", "u3", "a3", "none", "jp", "ios", "0"), Seq("5dfaf5c0cccc|z", "104", "u4", "a4", "rv", "", "ios", "1"))
      .map(_.mkString(SEP2)))
    val out = "s3://datalake.example/analyst_b/temp/combineFea/2018102523"
    clear(out)
    CombineSchema.main(Array())
    val lines = read(out).map(_.split("\\|", -1)).map(f => f(0) -> f).toMap
    assertEquals(Set("5dfaf5c0aaaa#101", "zz#103", "5dfaf5c0cccc#104"), lines.keySet)
    val adType = CombineSchema.BKDRHash("ad_type=rv")
    val cross = CombineSchema.BKDRHash("country_code=us\u0001platform=ios")
    assertEquals(Seq("5dfaf5c0aaaa#101", s"0@$adType;1@$cross", "", "1", "1576728000\t"), lines("5dfaf5c0aaaa#101").drop(1).toSeq)
    assertEquals(s"0@$adType", lines("5dfaf5c0cccc#104")(2))
    val jp = CombineSchema.BKDRHash("country_code=jp\u0001platform=ios")
    assertEquals(Seq(s"1@$jp", "", "0", "0\t"), lines("zz#103").drop(2).toSeq)
  }

  // native ads get video, image or unknown by SDK and version; other lines unchanged, broken ones dropped
  @Test def replaceAdtype(): Unit = {
    val d = dir("replaceAdtype")
    val input = write(d + "/in", Seq("a\u0002mal_8.2.0\u0002native", "b\u0002mal_8.1.3\u0002native", "c\u0002mi_2.3.0\u0002native",
      "d\u0002mp_1\u0002native", "e\u0002mal_8.2\u0002native", "f\u0002mal_1.0.0\u0002rewarded_video", "g\u0002x"))
    ReplaceAdtype.main(Array(input, d + "/out", "2"))
    assertEquals(Set("a\u0002mal_8.2.0\u0002native_video", "b\u0002mal_8.1.3\u0002native_image", "c\u0002mi_2.3.0\u0002native_video",
      "d\u0002mp_1\u0002native_image", "e\u0002mal_8.2\u0002native_unknown", "f\u0002mal_1.0.0\u0002rewarded_video"), read(d + "/out").toSet)
  }

  // history rows of devices seen in the hour's log (by device and the day before the request); the
  // day before yesterday's rows count for yesterday; a row of fewer than three fields once trimmed is skipped
  @Test def genUserHistoryDmpTag(): Unit = {
    val session = ss
    import session.implicits._
    val base = "oss://data-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/"
    Seq(("101", "AAAAAAAAAAAAAAAA"), ("102", "bbbbbbbbbbbbbbbb"), ("103", "cccccccccccccccc"), ("0", "dddddddddddddddd"), ("104", "0"))
      .toDF("campaign_id", "dev_id").selectExpr("*", "'5dfaf5c0aaaa|x' as extra5")
      .write.mode("overwrite").orc(base + "format_log/20191219/2019121913/part")
    val history = write(dir("history") + "/part-0", Seq("aaaaaaaaaaaaaaaa^20191218\th1\td1", "BBBBBBBBBBBBBBBB\th2\td2",
      "cccccccccccccccc^20191217\th3\td3", "dddddddddddddddd^20191218\th4\td4", "eeeeeeeeeeeeeeee^20191218\th5\td5", "bad", "\th6\td6"))
    clear(base + "user_history_dmp_tag/20191219/2019121913")
    GenUserHistoryDmpTag.main(Array("2019121913", "0", history))
    assertEquals(Set("aaaaaaaaaaaaaaaa^20191218\th1\td1", "bbbbbbbbbbbbbbbb^20191218\th2\td2", "cccccccccccccccc^20191218\th3\td3"),
      read(base + "user_history_dmp_tag/20191219/2019121913").toSet)
  }

  @Test def testAndDateUtilsMains(): Unit = {
    assertEquals("true", printed(tracking_get_casssandra_feature.test.main(Array())).trim)
    assertEquals("1552031514000", printed(DateUtils.main(Array())).trim)
  }
}
