package com.mobvista.train_data_flow.task.kudu

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.JobTestSupport._
import com.mobvista.train_data_flow.task.exp_tmp.NewIdfaAndGaid
import com.mobvista.train_data_flow.task.joypac_train_data.JoypacTrainData
import com.mobvista.train_data_flow.task.kudu_data_for_fm.KuduDataForFM
import com.mobvista.train_data_flow.task.m_dataflow._
import com.mobvista.train_data_flow.task.sun_moon_label.SunMoonLabel
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}

import scala.collection.JavaConverters._

/**
  * The Kudu jobs, in the order they meet m_system_train_data on the local Kudu: create it, load an
  * hour (2019121913), update it, read it back, alter it, load a later day.
  */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class KuduJobsTest {
  private val table = "m_system_train_data"
  private val keys = Seq("ctr_label", "cvr_label", "extra5", "unit_id", "campaign_id")
  // extra5 of three rows that the hour keeps: r1 and r2 are recent, r5 is older than a day
  private val (r1, r2, r5) = ("5dfaf5c0aaaa|x", "5dfaf5c0bbbb|y", "5df7f690cccc|z")
  private val keyValues = Map(r1 -> Seq("0", "1", r1, "u1", "c1"), r2 -> Seq("0", "0", r2, "u2", "c2"),
    r5 -> Seq("0", "0", r5, "u5", "c5"))

  private def hour(dayHour: String, cols: String*) =
    rows(Dataflow.input.kudu(ss, table, dayHour, dayHour, cols, isNeedDedup = false))

  // a DataflowMSystem output file: the key columns of each given row, then its values
  private def updateFile(name: String, values: (String, Seq[String])*): String =
    write(dir(name) + "/part-00000", values.map { case (r, v) => (keyValues(r) ++ v).mkString(SEP2) })

  private def ranges = kuduClient.openTable(table).getFormattedRangePartitions(10000).asScala

  private def baseFile(dayHour: String): String = write(dir("base") + "/part-00000", Seq(
    Seq("0", "1", "0", r1, "u1", "c1", "ios", "us", "rv", "idfa1", "", "dev1", "en", "3", "1", "0", "0", "1", "2", "3"),
    Seq("0", "0", "1", r2, "u2", "c2", "android", "cn", "iv", "", "gaid2", "dev2", "zh", "5", "2", "1", "0", "4", "", "6"),
    Seq("0", "0", "2", "5dfaf5c0dddd|w", "u3", "c3", "ios", "us", "rv", "idfa3", "", "dev3", "en", "1", "0", "0", "0"),
    Seq("0", "0", "0", "5dfaf5c0eeee|v", "u4"),
    Seq("0", "0", "0", r5, "u5", "c5", "ios", "us", "rv", "idfa5", "", "dev5", "en", "1", "0", "0", "0", "0", "0", "0")
  ).map(_.mkString(SEP2)))

  @Test def t01_createKuduTable(): Unit = {
    if (kuduClient.tableExists(table)) kuduClient.deleteTable(table)
    CreateKuduTable.main(Array())
    val schema = kuduClient.openTable(table).getSchema
    assertEquals(Seq("date", "day_hour") ++ keys, schema.getPrimaryKeyColumns.asScala.map(_.getName))
    assertTrue(schema.hasColumn("requestTimeWindowFeature") && schema.hasColumn("sun_moon_label"))
    assertEquals(1, ranges.size)
  }

  // rows without a key or with an ivr_label other than 0, 1 or none are not loaded
  @Test def t02_insertKuduV2(): Unit = {
    InsertKuduV2.main(Array("2019121913", "2019121813", baseFile("2019121913")))
    val loaded = hour("2019121913", "platform", "requestTimeWindowFeature", "advname_new_id_flag", "sun_moon_label")
    assertEquals(Set(r1, r2, r5), loaded.keySet)
    assertEquals("1\u00022\u00023", loaded(r1).getAs[String]("requestTimeWindowFeature"))
    assertEquals("4\u0002\u00026", loaded(r2).getAs[String]("requestTimeWindowFeature"))
    assertEquals(Seq("android", "0", "0"), Seq("platform", "advname_new_id_flag", "sun_moon_label").map(loaded(r2).getAs[String]))
    assertTrue(ranges.contains("\"20191219\" <= VALUES < \"20191220\""))
  }

  @Test def t03_insertKuduAc(): Unit = {
    InsertKuduAc.main(Array("2019121913", updateFile("ac", r1 -> (1 to 10).map("a" + _))))
    val updated = hour("2019121913", "user_action", "platform")
    assertEquals((1 to 10).map("a" + _).mkString(SEP2), updated(r1).getAs[String]("user_action"))
    assertEquals("ios", updated(r1).getAs[String]("platform"))
    assertNull(updated(r2).getAs[String]("user_action"))
  }

  // only rows whose new_id_flag is 1 are written; a missing advname column keeps its empty slot
  @Test def t04_advnameInsertKudu(): Unit = {
    AdvnameInsertKudu.main(Array("2019121913", updateFile("advname",
      r1 -> Seq("1", "pkg1", "com.a", "app1"), r2 -> Seq("0", "pkg2", "com.b", "app2"), r5 -> Seq("1", "pkg5", "com.c"))))
    val updated = hour("2019121913", "advname", "advname_new_id_flag", "advname_dev_install_pkg", "platform")
    assertEquals(Seq("com.a" + SEP2 + "app1", "1", "pkg1", "ios"),
      Seq("advname", "advname_new_id_flag", "advname_dev_install_pkg", "platform").map(updated(r1).getAs[String]))
    assertEquals(Seq(null, "0"), Seq("advname", "advname_new_id_flag").map(updated(r2).getAs[String]))
    assertEquals("com.c" + SEP2, updated(r5).getAs[String]("advname"))
  }

  @Test def t05_insertKuduNewTag(): Unit = {
    InsertKuduNewTag.main(Array("2019121913", updateFile("newTag", r2 -> Seq("t1\u0001t2", "none"))))
    val updated = hour("2019121913", "dmp_tag_new", "appid_category_new", "platform")
    assertEquals(Seq("t1\u0001t2", "none", "android"),
      Seq("dmp_tag_new", "appid_category_new", "platform").map(updated(r2).getAs[String]))
  }

  @Test def t06_insertKuduRealClk(): Unit = {
    InsertKuduRealClk.main(Array("2019121913", updateFile("realClk", r2 -> Seq("1", "2", "3", "4", "5", "6"))))
    val updated = hour("2019121913", "real_click", "dmp_tag_new")
    assertEquals(Seq("1", "2", "3", "4", "5", "6").mkString(SEP2), updated(r2).getAs[String]("real_click"))
    assertEquals("t1\u0001t2", updated(r2).getAs[String]("dmp_tag_new"))
  }

  @Test def t07_insertKuduRtmooc(): Unit = {
    InsertKuduRtmooc.main(Array("2019121913", updateFile("rtmooc", r5 -> Seq("m1", "m2", "m3"))))
    assertEquals("m1\u0002m2\u0002m3", hour("2019121913", "rtmooc")(r5).getAs[String]("rtmooc"))
  }

  // idfa_new/gaid_new become 5 where advname_idfa/advname_gaid is 4 and advname_new_id_flag is 1
  @Test def t08_newIdfaAndGaid(): Unit = {
    val seed = Dataflow.input.kudu(ss, table, "2019121913", "2019121913", Seq[String](), isNeedDedup = false)
      .selectExpr("*", "'4' as advname_idfa", "'4' as advname_gaid")
    Dataflow.output.saveDFToKudu(ss, table, seed)
    NewIdfaAndGaid.main(Array("2019121913"))
    val updated = hour("2019121913", "idfa_new", "gaid_new")
    assertEquals(Seq("5", "5"), Seq("idfa_new", "gaid_new").map(updated(r1).getAs[String]))
    assertEquals(Seq("", "gaid2"), Seq("idfa_new", "gaid_new").map(updated(r2).getAs[String]))
  }

  @Test def t09_kuduBackup(): Unit = {
    val out = dir("backup")
    KuduBackup.main(Array("20191219", out))
    val backup = ss.read.orc(out)
    val conf = Dataflow.utils.parseConfigArr(Dataflow.utils.parseConfig("kudu-column-conf.yml"), "kuduColumns")
    assertEquals(conf, backup.columns.toSeq)
    assertEquals((1 to 10).map("a" + _).mkString(SEP2), rows(backup)(r1).getAs[String]("user_action"))
    assertEquals(3, backup.count())
  }

  @Test def t10_kuduDataForFM(): Unit = {
    val out = dir("fm")
    KuduDataForFM.main(Array("2019121900", "2019121923", out))
    assertTrue(new java.io.File(out).list().exists(_.endsWith(".gz")))
    val lines = read(out).map(_.split(SEP2, -1)).map(f => f(2) -> f).toMap
    assertEquals(Set(r1, r2, r5), lines.keySet)
    assertEquals(Seq("0", "1", r1, "u1", "c1", "ios", "us", "rv", (1 to 10).map("a" + _).mkString(SEP2)),
      lines(r1).take(9).toSeq.init :+ lines(r1).slice(8, 18).mkString(SEP2))
  }

  // rows with cvr_label 1 whose campaign is in the package map
  @Test def t11_joypacTrainData(): Unit = {
    write("s3://data-bucket.example/user_a/joypac/map/part-00000", Seq("c1" + SEP2 + "x", "c5" + SEP2 + "y"))
    val out = dir("joypac")
    JoypacTrainData.main(Array("20191219", out))
    assertEquals(Seq(r1), read(out).map(_.split(SEP2, -1)(2)).toSeq)
  }

  // a recent, unlabelled row with a device id gets sun_moon_label 1 when an install of the hour matches it
  // (the hour has no cpc labels)
  @Test def t12_sunMoonLabel(): Unit = {
    write("s3://sample-bucket-b/adn/tracking-v3/install/2019/12/19/virginia/13/part-00000",
      Seq(install("5dfaf5c0bbbb", "c2"), install("5df7f690cccc", "c5"), install("5dfaf5c0aaaa", "c1")))
    clear("s3://sample-bucket-a/dataplatform/DataWareHouse/offline/user_two/m_sys_model/creative3_v2/extract_cpc_label")
    SunMoonLabel.main(Array("2019121913"))
    val labelled = hour("2019121913", "sun_moon_label", "platform")
    assertEquals(Seq("0", "1", "0"), Seq(r1, r2, r5).map(labelled(_).getAs[String]("sun_moon_label")))
    assertEquals("android", labelled(r2).getAs[String]("platform"))
    val tag = local("s3://sample-bucket-a/user_one/m_sys_model/sun_moon_label_tag/20191219/2019121913/_SUCCESS")
    assertEquals("1", scala.io.Source.fromFile(tag).mkString.trim)
  }

  // columns name@alias; the rows whose first column is 1
  @Test def t13_kuduApplication(): Unit = {
    KuduApplication.main(Array())
    assertEquals(Seq("1,zh,5,2,1"), read("s3://data-bucket.example/dataplatform/DataWareHouse/offline/test_mydata16").toSeq)
  }

  @Test def t14_addKuduColumn(): Unit = {
    AddKuduColumn.main(Array(table, "addColumns", "exp_a,exp_b"))
    AddKuduColumn.main(Array(table, "deleteColumns", "exp_b"))
    val schema = kuduClient.openTable(table).getSchema
    assertTrue(schema.hasColumn("exp_a"))
    assertFalse(schema.hasColumn("exp_b"))
  }

  // a later day adds its range and drops the expired one
  @Test def t15_insertKuduV2LaterDay(): Unit = {
    InsertKuduV2.main(Array("2019122013", "2019121900", baseFile("2019122013")))
    assertEquals(Set(r1, r2, r5), hour("2019122013", "platform").keySet)
    assertTrue(hour("2019121913", "platform").isEmpty)
    assertFalse(ranges.exists(_.contains("\"20191219\"")))
  }

  @Test def t16_addKuduColumnDropRange(): Unit = {
    AddKuduColumn.main(Array(table, "dropRangePartitions", "x", "20191220"))
    assertFalse(ranges.exists(_.contains("\"20191220\"")))
    assertTrue(hour("2019122013", "platform").isEmpty)
  }
}
