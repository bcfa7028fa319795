package com.mobvista.train_data_flow.task.tracking_get_casssandra_feature

import com.datastax.spark.connector.cql.CassandraConnector
import com.mobvista.train_data_flow.JobTestSupport._
import com.mobvista.train_data_flow.common.utils.CassandraReader
import com.mobvista.train_data_flow.task.cassandra_test.TrackingGetCassandra
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._

/**
  * The Cassandra jobs on the local Cassandra (keyspace m_realtime_feature). Each job builds its own
  * session from its settings, so the shared one is stopped first.
  */
class CassandraJobsTest {
  private val iosDevice = "AAAAAAAA-0000-0000-0000-000000000001"
  private val androidDevice = "abcdef0123456789"

  // a tracking line of 70 tab-separated fields, that filterMsystem keeps unless told otherwise
  private def tracking(requestId: String, platform: String, device: String, campaignId: String = "c1",
                       adType: String = "rewarded_video", extra3: String = "MNormalAlphaModelRanker", country: String = "US") =
    (0 until 70).map {
      case 7 => campaignId
      case 10 => adType
      case 13 => platform
      case 19 => country
      case 25 => extra3
      case 27 => requestId
      case 42 => if (platform == "android") device else "a"
      case 43 => if (platform == "ios") device else "i"
      case i => "f" + i
    }.mkString("\t")

  private def cql(statements: String*): Seq[com.datastax.driver.core.Row] =
    CassandraConnector(ss.sparkContext.getConf).withSessionDo(session =>
      statements.flatMap(s => session.execute(s).all().asScala))

  @Before def stopSharedSession(): Unit = ss.stop()

  // a sample of the dmp text (device, day 20190920, tags and packages) goes into m_realtime_feature.dmp
  @Test def trackingWriteCassandraDmp(): Unit = {
    write("s3://example-emr-bucket/someuser/m_model_online/m_req_dev_user_his_dmp_tag_install_pkg_v2/20190920/part-00999.gz",
      (0 until 100000).map(i => s"us\tdev$i\this\ttag$i\tpkg$i"))
    cql("truncate m_realtime_feature.dmp")
    TrackingWriteCassandraDmp.main(Array())
    val written = cql("select device_id, value from m_realtime_feature.dmp where date = 20190920 allow filtering")
    assertTrue(written.nonEmpty && written.size < 100)
    written.foreach(r => assertEquals(r.getString(0).replace("dev", "tag") + "\t" + r.getString(0).replace("dev", "pkg"), r.getString(1)))
  }

  // kept impressions get the device's dmp of the day before the request and the request's value; a line
  // that ends before the native-video field (66) or has fewer than 40 fields is filtered, not fatal
  @Test def trackingGetCassandra(): Unit = {
    hiveTables
    cql(s"insert into m_realtime_feature.dmp (device_id, date, value) values ('$iosDevice', 20191218, 'dmpA')",
      s"insert into m_realtime_feature.dmp (device_id, date, value) values ('$androidDevice', 20191218, 'dmpB')",
      "insert into m_realtime_feature.request (request_id, value) values ('5dfaf5c0aaaa', 'reqA')",
      "insert into m_realtime_feature.request (request_id, value) values ('5dfaf5c0dddd', 'reqD')")
    val lines = Seq(tracking("5dfaf5c0aaaa|1", "ios", iosDevice), tracking("5dfaf5c0bbbb|1", "android", androidDevice),
      tracking("5dfaf5c0cccc|1", "ios", iosDevice, extra3 = "OtherRanker"), tracking("5dfaf5c0dddd|1", "ios", "0"),
      (tracking("5dfaf5c0aaaa|2", "ios", iosDevice, adType = "native").split("\t").take(65) :+ "").mkString("\t"), "a\tb")
    write("s3://ad-bucket.example/adn/tracking-v3/impression/2019/12/19/13/virginia/part-00000", lines)
    clear("s3://test-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/impression/20191219/2019121913")
    TrackingGetCassandra.main(Array("2019121913", "20191218"))
    val out = ss.sql("select tracking, dmp, request from generate_train_data.impression where day='20191219' and dayhour='2019121913'")
      .collect().map(r => r.getString(0) -> (r.getString(1), r.getString(2))).toMap
    assertEquals(Map(lines(0) -> ("dmpA", "reqA"), lines(1) -> ("dmpB", ""), lines(3) -> ("", "reqD"), lines(4) -> ("dmpA", "reqA")), out)
  }

  // a key with no row reads as ""
  @Test def cassandraReaderMissingRows(): Unit = {
    val reader = new CassandraReader(ss.sparkContext)
    assertEquals(Seq("", ""), Seq(reader.readDMP("nodevice", "20190101"), reader.readRequest("norequest")))
  }

  // four log types, each filtered as filterMsystem says, with the request value before \u0007\u0007\u0007;
  // a line that ends before field 66 is kept where its type needs no field 66; a failed lookup gives ""
  @Test def trackingGetCassandraDmpAndRequest(): Unit = {
    cql("insert into m_realtime_feature.request (request_id, value) values ('5dfaf5c0eeee', 'reqE\u0007\u0007\u0007old')")
    val impression = tracking("5dfaf5c0eeee", "ios", iosDevice)
    val wall = tracking("5dfaf5c0ffff", "android", androidDevice, campaignId = "0", adType = "appwall")
    val cpc = tracking("5dfaf5c0abcd", "ios", iosDevice)
    val shortWall = wall.split("\t").take(50).mkString("\t")
    val failedLookup = tracking("5dfaf5c0" + "a" * 70000, "ios", iosDevice)
    val byType = Map("impression" -> Seq(impression, tracking("5dfaf5c0eeee", "ios", iosDevice, campaignId = "0")),
      "only_impression" -> Seq(wall, shortWall, tracking("5dfaf5c0ffff", "ios", iosDevice, adType = "native")),
      "impression_cpc" -> Seq(cpc, failedLookup), "impression_cpm" -> Seq(tracking("5dfaf5c0abcd", "ios", iosDevice, country = "12")))
    byType.foreach { case (logType, lines) =>
      write(s"oss://data-bucket.example/mob-ad/adn/tracking-v3/$logType/2019/12/19/virginia/13/part-00000", lines)
    }
    val out = dir("getCassandraFeature")
    TrackingGetCassandraDmpAndRequest.main(Array("2019121913", out))
    val rows = ss.read.orc(out).collect().map(r => (r.getAs[String]("tracking"), r.getAs[String]("dmp"),
      r.getAs[String]("request"), r.getAs[String]("logtype"))).toSet
    assertEquals(Set((impression, "", "reqE", "impression"), (wall, "", "", "only_impression"), (cpc, "", "", "impression_cpc"),
      (shortWall, "", "", "only_impression"), (failedLookup, "", "", "impression_cpc")), rows)
  }
}
