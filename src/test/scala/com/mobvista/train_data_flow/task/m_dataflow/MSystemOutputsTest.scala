package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.train_data_flow.JobTestSupport._
import org.apache.spark.sql.DataFrame
import org.junit.Assert._
import org.junit.Test

/**
  * The outputs that DataflowMSystem builds from its processed rows (the chain itself stops at
  * JoinUhdiiFea), and JoinCvrLabel, which no main starts.
  */
class MSystemOutputsTest {
  private val keys = Seq("ctr_label", "cvr_label", "extra5", "unit_id", "campaign_id")
  private val realClk = Seq("adtype_clk_hit", "adtype_pkg_clk_hit", "adtype_appid_clk_hit", "adtype_appid_pkg_clk_hit",
    "total_clk_hit", "total_pkg_clk_hit")
  private val rtmooc = Seq("m201_hit", "adtype_m201_hit", "unit_m201_hit")
  private val action = Seq("rv", "iv", "pkg_rv", "pkg_iv", "appid_rv", "appid_iv", "ivrv", "pkg_ivrv", "appid_ivrv")
    .map(a => s"user_action_adtype_${a}_hit") :+ "user_action_adtype_appid_last_imp"
  private val other = Seq("package_name", "dmp_tag", "app_id", "appid_category", "new_id_flag", "install_pkg")

  private def processDF: DataFrame = {
    val cols = keys ++ realClk ++ rtmooc ++ action ++ other
    val session = ss
    import session.implicits._
    Seq(("101", "a1", "1_devA"), ("102", "a2", "0_")).toDF("campaign_id", "app_id", "new_id_flag")
      .selectExpr(cols.map {
        case c @ ("campaign_id" | "app_id" | "new_id_flag") => c
        case "extra5" => "concat('req_', campaign_id) as extra5"
        case c => s"concat('$c', '_', campaign_id) as $c"
      }: _*)
  }

  private def cols(df: DataFrame) = df.columns.toSeq

  @Test def genRealClkData(): Unit = {
    val gen = new GenRealClkData(ss, processDF)
    assertEquals(keys ++ realClk, cols(gen.returnFinalDataFrame()))
    assertEquals(Seq("adtype_clk_hit_101"), gen.returnFinalDataFrame().where("campaign_id = '101'").select("adtype_clk_hit").as[String](org.apache.spark.sql.Encoders.STRING).collect().toSeq)
    assertTrue(realClk.forall(c => !cols(gen.returnNoRcDataFrame()).contains(c)))
  }

  @Test def genRtmoocData(): Unit = {
    val gen = new GenRtmoocData(ss, processDF)
    assertEquals(keys ++ rtmooc, cols(gen.returnFinalDataFrame()))
    assertEquals(cols(processDF).filterNot(rtmooc.contains), cols(gen.returnNoRtmoocDataFrame()))
  }

  @Test def genUserActData(): Unit = {
    val gen = new GenUserActData(ss, processDF)
    assertEquals(keys ++ action, cols(gen.returnFinalDataFrame()))
    assertEquals(cols(processDF).filterNot(action.contains), cols(gen.returnNoAcDataFrame()))
  }

  // new_id_flag keeps what stands before the first _; a null one gives 0
  @Test def genAdvnameData(): Unit = {
    val df = new GenAdvnameData(ss, processDF.selectExpr(cols(processDF).map(c =>
      if (c == "new_id_flag") "if(campaign_id = '102', null, new_id_flag) as new_id_flag" else c): _*)).returnFinalDataFrame()
    assertEquals(cols(processDF), cols(df))
    assertEquals(Set(("101", "1"), ("102", "0")), df.select("campaign_id", "new_id_flag").collect().map(r => (r.getString(0), r.getString(1))).toSet)
  }

  // campaign dmp tags (numeric campaign ids only) and app categories from the ftrl file; none where missing,
  // also where a campaign's object has no dmp_tag
  @Test def genNewPkgTagData(): Unit = {
    val ftrl = write(dir("ftrl_new") + "/part-0", Seq("campaign_id\u0001101\t{\"dmp_tag\":[\"2=0.5\",\"3=0.7\"]}",
      "campaign_id\u0001abc\t{\"dmp_tag\":[\"9=1\"]}", "app_id\u0001a1\t[\"com.x=7\",\"com.y=1\"]", "short",
      "campaign_id\u0001102\t{\"package_name\":\"com.b\"}"))
    val df = new GenNewPkgTagData(ss, processDF, ftrl).returnFinalDataFrame()
    assertEquals(keys ++ Seq("dmp_tag_new", "appid_category_new"), cols(df))
    val rows = df.collect().map(r => r.getAs[String]("campaign_id") -> (r.getAs[String]("dmp_tag_new"), r.getAs[String]("appid_category_new"))).toMap
    assertEquals(Map("101" -> ("0.5\u00010.7", "7\u00011"), "102" -> ("none", "none")), rows)
  }

  // impressions of the hour get the click and install labels of that hour and the next 5
  @Test def joinCvrLabel(): Unit = {
    val base = "oss://data-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/format_log/20191219"
    val session = ss
    import session.implicits._
    val byHour = Map(13 -> Seq(("k1", "0", "0"), ("k2", "0", "0"), ("k3", "0", "0"), ("k3", "0", "0"), ("k4", "1", "0")),
      14 -> Seq(("k1", "1", "0")), 16 -> Seq(("k2", "0", "1")), 19 -> Seq(("k3", "1", "1")))
    for (hour <- 13 to 19) {
      clear(s"$base/20191219$hour")
      byHour.getOrElse(hour, Seq(("k9", "0", "0"))).toDF("key", "ctr_label", "cvr_label").write.orc(s"$base/20191219$hour/part")
    }
    val df = new JoinCvrLabel("2019121913").returnFinalDataFrame()
    assertEquals(Set(("k1", "1", "0"), ("k2", "1", "1"), ("k3", "0", "0")),
      df.select("key", "ctr_label", "cvr_label").as[(String, String, String)].collect().toSet)
  }
}
