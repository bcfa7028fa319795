package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.JobTestSupport._
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}

import scala.io.Source

/**
  * The m_system chain of the hour 2019121913: LoadNegSampleDFToOss (FormatLog, NegSample) writes the
  * neg samples that DataflowMSystem reads (GetNegSample, JoinVcrmFea), until JoinUhdiiFea, whose
  * config name the code leaves empty.
  */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MSystemChainTest {
  private val negSamplePath = "oss://data-bucket.example/test/neg_sample/2019121913"
  private val negSampleCols = Dataflow.utils.parseConfigArr(Dataflow.utils.parseConfig("m_dataflow/NegSample.yml"), "negSample")
  private val extStats = """{"value":{"creative":{"group_list":[{"creative_type":"201","adn_creative_id":"cr201"},""" +
    """{"creative_type":"50002","adn_creative_id":"ec1"}]}}}"""

  // a tracking line of 120 tab-separated fields that FormatLog keeps unless told otherwise
  private def tracking(requestId: String, campaignId: String, adType: String = "rewarded_video", country: String = "US",
                       extra20: String = "f58") = (0 until 120).map {
    case 0 => "20191219"
    case 1 => "13:05:00"
    case 5 => "u1"
    case 7 => campaignId
    case 10 => adType
    case 13 => "ios"
    case 19 => country
    case 25 => "MNormalAlphaModelRanker"
    case 27 => requestId
    case 43 => "AAAAAAAA-0000-0000-0000-000000000001"
    case 58 => extra20
    case 63 => extStats
    case i => "f" + i
  }.mkString("\t")

  // impressions that no install of that hour or the next two follows are neg samples; native and appwall
  // ones are sampled, clicks and filtered lines are not samples
  @Test def t1_loadNegSampleDFToOss(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    val logs = Seq(
      ("impression", tracking("5dfaf5c0aaaa", "101")), ("impression", tracking("5dfaf5c0bbbb", "102")),
      ("impression", tracking("5dfaf5c0cccc", "103", adType = "NULL")), ("click", tracking("5dfaf5c0dddd", "104")),
      ("impression", tracking("5dfaf5c0eeee", "105", country = "12")),
      ("only_impression", tracking("5dfaf5c0ffff", "0", adType = "appwall", extra20 = """[["106","adv6","1"],["107","adv7","99"]]""")))
    partition("generate_train_data_oss.get_cassandra_feature", "day='20191219', dayhour='2019121913'",
      logs.toDF("logtype", "tracking").selectExpr("tracking", "'' as dmp", "'req' as request", "logtype"))
    write("oss://bucket.example/user/m_sys_model/creative_optimize/offline_data_realtime/creative_md5_4realtime.dat", Seq("cr201\tm201md5"))
    val crtMd5 = write(dir("crt") + "/crt_md5", Seq("ec1\tecmd5|x"))
    val thirdParty = write(dir("third") + "/third_party", Seq("101\tappsflyer"))
    for (hour <- 13 to 15) write(s"oss://data-bucket.example/mob-ad/adn/tracking-v3/install/2019/12/19/virginia/$hour/part-0",
      if (hour == 14) Seq(install("5dfaf5c0aaaa", "101"), install("5dfaf5c0ffff", "106")) else Seq(install("5dfaf5c0zzzz", "109")))
    LoadNegSampleDFToOss.main(Array("-date", "2019121913", "-crt_md5_path", crtMd5, "-third_party_path", thirdParty,
      "-output_path", negSamplePath))
    val samples = read(negSamplePath).map(_.split("\u0007", -1)).map(f => negSampleCols.zip(f).toMap)
    assertTrue(samples.forall(_.size == negSampleCols.size))
    assertEquals(Map("101" -> "1", "102" -> "0", "106" -> "1"), samples.map(s => s("campaign_id") -> s("ivr_label")).toMap)
    val c1 = samples.find(_("campaign_id") == "101").get
    assertEquals(Seq("req", "5dfaf5c0aaaa|MNormalAlphaModelRanker", "m201md5", "ecmd5", "appsflyer", "us"),
      Seq("request", "extra5", "m201_md5_short", "endcard_md5", "third_party", "country_code").map(c1))
    assertEquals("adv6", samples.find(_("campaign_id") == "106").get.apply("advertiser_id"))
  }

  private def vcrmPaths: Array[String] = {
    write("oss://bucket.example/conf/m_dataflow/feature_column.conf",
      Source.fromInputStream(getClass.getResourceAsStream("/m_dataflow/feature_column.conf")).getLines().toSeq)
    val campaign = """{"package_size":"10","package_install_num":"5","detect_type":"1","package_name":"com.a",""" +
      """"package_subcategory":"game","package_total_rating_num":"3","jump_count":"1","direct":"1","advertiser_id":"adv1",""" +
      """"package_category":"game","dmp_tag":["2=0.5","3=0.5"],"package_rate":"4","package_comment_count":"7"}"""
    val d = dir("vcrm")
    Array(write(d + "/ftrl", Seq("campaign_id\u0001" + "101\t" + campaign.replace("adv1", "advX"),
      "campaign_id\u0001102\t{\"package_name\":\"com.b\"}", "app_id\u0001f4\t[\"x=7\",\"y=1\"]")),
      write(d + "/vta", Seq("101")), write(d + "/cpe", Seq("102")), write(d + "/rank", Seq("com.a\tus\t3")),
      write(d + "/mooc", Seq(("5dfaf5c0aaaa_101" +: (1 to 20).map("m" + _)).mkString("\t"),
        ("5dfaf5c0bbbb_102" +: (1 to 19).map("m" + _) :+ "").mkString("\t"))))
  }

  // GetNegSample and JoinVcrmFea run; JoinUhdiiFea then asks for the config named "" and the run stops. A
  // campaign without some fields gets none for them; a mooc line may end in empty fields
  @Test def t2_dataflowMSystem(): Unit = {
    val paths = vcrmPaths
    val args = Array("-date", "2019121913", "-neg_sample_path", negSamplePath) ++
      Array("ftrl_path", "vta_path", "cpe_path", "rank_path", "mooc_path").zip(paths).flatMap { case (k, v) => Array("-" + k, v) } ++
      Array("-is_exit_ins", "0", "-install_pathList", "x", "-crt_md5_path", "x", "-third_party_path", "x",
        "-output_path", dir("base"), "-ftrl_new_path", "x")
    val stop = try {
      DataflowMSystem.main(args)
      null
    } catch {
      case e: Exception => e
    }
    assertNotNull(stop)
    assertTrue(stop.getStackTrace.exists(_.getClassName == classOf[JoinUhdiiFea].getName))

    val vcrm = new JoinVcrmFea(ss, paths, new GetNegSample(ss, negSamplePath).returnFinalDataFrame(), "2019121913")
      .returnFinalDataFrame().collect().map(r => r.getAs[String]("campaign_id") -> r).toMap
    assertEquals(Set("101", "102", "106"), vcrm.keySet)
    val c1 = vcrm("101")
    assertEquals(Seq("1", "0", "com.a", "3", "m1"), Seq("is_vta", "is_cpe", "package_name", "rank", "video_ratio").map(c1.getAs[String]))
    assertEquals(Seq("0", "1", "com.b", "m1"), Seq("is_vta", "is_cpe", "package_name", "video_ratio").map(vcrm("102").getAs[String]))
  }
}
