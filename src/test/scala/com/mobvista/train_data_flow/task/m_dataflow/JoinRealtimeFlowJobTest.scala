package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.JobTestSupport._
import org.junit.Assert._
import org.junit.Test

class JoinRealtimeFlowJobTest {
  private val baseColumn = Dataflow.utils.parseConfigArr(Dataflow.utils.parseConfig("m_dataflow/JoinRealtimeFlow.yml"), "baseColumn")

  private def base(values: (String, String)*): String = {
    val m = values.toMap
    baseColumn.map(c => m.getOrElse(c, "none")).mkString(SEP2)
  }

  // realtime JSON features become hit counts, unknown or missing ones zeros; rows without a request id
  // are dropped; the mapping file maps known values and leaves others. A sort key shorter than the
  // prefix is passed over; a last impression of several times gives none
  @Test def joinRealtimeFlow(): Unit = {
    write("oss://bucket.example/conf/dp_uhdii/feature_mapping.txt", Seq("country_code=us\tx=usa"))
    val input = write(dir("realtime") + "/part-00000", Seq(
      base("ctr_label" -> "0", "extra5" -> "5dfaf5c0aaaa|x", "campaign_id" -> "c1", "ad_type" -> "rewarded_video",
        "country_code" -> "US", "language" -> "EN", "update_timestamp" -> "1576727999000",
        "cam" -> """{"c1":[[1,2,3],[4,5,6],[7,8,9]]}""", "user_action_adtype_rv" -> """{"rviv_rewarded_video":[[12,0,0],[3,1,1]]}""",
        "adtype_pkg" -> """{"iv":[],"rewarded_video^com.p":[[1,2,3],[4,5,6],[7,8,9]]}"""),
      base("extra5" -> "", "campaign_id" -> "c2"),
      base("ctr_label" -> "1", "extra5" -> "5dfaf5c0bbbb|y", "campaign_id" -> "c3", "ad_type" -> "native_video",
        "country_code" -> "jp", "language" -> "ZH", "cam" -> "{bad json", "app_id" -> "app3",
        "user_action_adtype_appid_last_imp" -> """{"imp_native_video^app3":[100,200]}""")))
    val out = dir("realtimeOut")
    JoinRealtimeFlow.main(Array("2019121913", input, out))
    val lines = read(out).map(_.split(SEP2, -1)).map(f => f(4) -> f).toMap
    assertEquals(Set("c1", "c3"), lines.keySet)
    val (c1, c3) = (lines("c1"), lines("c3"))
    assertEquals(362, c1.length)
    assertEquals(Seq("rewarded_video", "usa", "none", "en", "1000"), c1.slice(6, 11).toSeq)
    assertEquals((1 to 9).map(_.toString), c1.slice(11, 20).toSeq)
    assertEquals(Seq("10", "3"), c1.slice(290, 292).toSeq)
    assertEquals(Seq("com.p", "1", "2", "3"), c1.slice(128, 132).toSeq)
    assertEquals(Seq("native_video", "jp", "none", "zh", "-1"), c3.slice(6, 11).toSeq)
    assertEquals(Seq.fill(9)("0"), c3.slice(11, 20).toSeq)
    assertEquals(Seq("0", "0"), c3.slice(290, 292).toSeq)
    assertEquals("none", c3(308))
  }

  // what it hands on holds every column that DataflowMSystem's later steps read by name: each runs to its
  // end, or to the first name that the code leaves empty (SetDefaultProcess line 13, GenBaseData line 15)
  @Test def laterStepsReadWhatItHandsOn(): Unit = {
    write("oss://bucket.example/conf/dp_uhdii/feature_mapping.txt", Seq("country_code=us\tx=usa"))
    val input = write(dir("realtimeSteps") + "/part-00000", Seq(base("extra5" -> "5dfaf5c0aaaa|x", "campaign_id" -> "101",
      "app_id" -> "a1", "dev_id" -> "AAAAAAAA-0000-0000-0000-000000000001", "new_id_flag" -> "1_devA", "platform" -> "ios")))
    val df = new FeatureMapping(ss, new JoinRealtimeFlow(ss, "2019121913", Dataflow.input.txt(ss, input, baseColumn.toArray, SEP2))
      .returnFinalDataFrame()).returnFinalDataFrame()
    val ftrl = write(dir("ftrlNew") + "/part-0", Seq("app_id\u0001a1\t[\"com.x=7\"]"))
    Seq(new GenNewPkgTagData(ss, df, ftrl), new GenRealClkData(ss, df), new GenRtmoocData(ss, df), new GenUserActData(ss, df),
      new GenAdvnameData(ss, df)).foreach(step => assertEquals(1, step.returnFinalDataFrame().count()))
    Seq(new SetDefaultProcess(ss, df) -> 13, new GenBaseData(ss, df) -> 15).foreach { case (step, line) =>
      val stop = try { step.returnFinalDataFrame(); null } catch { case e: Exception => e }
      assertTrue(stop.getStackTrace.exists(e => e.getClassName == step.getClass.getName && e.getLineNumber == line))
    }
  }
}
