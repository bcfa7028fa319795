package com.mobvista.train_data_flow.common.utils

import com.mobvista.train_data_flow.JobTestSupport._
import com.mobvista.train_data_flow.task.m_streaming.utils._
import com.mobvista.train_data_flow.task.utils.{Md5Utils, SparkUtils}
import com.typesafe.config.ConfigException
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The libraries that no job starts, and the date rules that the jobs rest on. */
class LibrariesTest {

  @Test def dateUtilsBoundaries(): Unit = {
    assertEquals("2019083122", DateUtils.getHoursBefore("2019090101", 3))
    assertEquals("2020010102", DateUtils.getHoursAfter("2019123122", 4))
    assertEquals("20200229", DateUtils.getDaysBefore("20200301", 1))
    assertEquals("20190101", DateUtils.getDaysBefore("20181231", -1))
    assertEquals(Seq("20190901", "20190831"), DateUtils.getBeforeDayList("20190902", 2).toSeq)
    assertTrue(DateUtils.getBeforeDayList("20190902", 0).isEmpty)
    assertEquals(-2L, DateUtils.getDateDurationDay("20190302", "20190228"))
    assertEquals(Seq(1, 0), Seq("20190902", "20190901").map(DateUtils.dayOfWeek))
    assertEquals(Seq("20191220", "2019122000"), Seq(DateUtils.parseLongTime2DateYMD(1576773000000L), DateUtils.parseLongTime2DateYMDH(1576773000000L)))
    assertEquals(60000L, DateUtils.parseHex2Long("3c"))
    assertThrows(classOf[IllegalArgumentException], () => SplitDayhour("20190902"))
  }

  // the day before the request's day (Shanghai), or 0 for a short or non-hex request id
  @Test def sparkOpsRequestDay(): Unit = {
    assertEquals(Seq("20191218", "0", "0", "0"), Seq("5dfaf5c0aaaa", "5dfa", "zzzzzzzzzz", null).map(SparkOps.parseYesterdayFromRequest))
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => SparkOps.registerHiveTable(ss.sqlContext, "nodot"))
  }

  // a parquet write that fails reaches the caller
  @Test def sparkOpsParquetFailure(): Unit = {
    val file = write(dir("parquet") + "/file", Seq("x"))
    assertThrows(classOf[Exception], () => SparkOps.writeDfparquetToS3OrHDFS(ss.range(1).toDF(), file + "/out"))
  }

  // text rows go to <path>/<day>/<dayhour>, which becomes the Hive partition
  @Test def sparkOpsTextPartition(): Unit = {
    hiveTables
    val path = dir("impression")
    SparkOps.saveRDDasTextOnHive(ss, ss.sparkContext.parallelize(Seq("t\u0005d\u0005r")), path, "generate_train_data.impression", "2019121914")
    assertEquals(Seq("t", "d", "r", "20191219", "2019121914"), ss.sql("select * from generate_train_data.impression where dayhour='2019121914'")
      .collect().head.toSeq)
    assertTrue(new java.io.File(path + "/20191219/2019121914/_SUCCESS").exists)
  }

  @Test def md5(): Unit = {
    assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Md5Utils.str32Md5("363"))
    val session = ss
    import session.implicits._
    assertEquals(Md5Utils.str32Md5("abc"), Seq("abc").toDF("s").select(Md5Utils.str32Md5Udf($"s")).as[String].head)
  }

  // a classpath config (load) and a file (parse); nested keys flatten to dotted ones; a missing section fails
  @Test def sparkUtilsConfigs(): Unit = {
    val loaded = SparkUtils.parseConfigureLoadFile("dp_uhdii/GenUserHistoryDmpTag.conf", "data_pipeline.base")
    assertEquals(Set("base_feature_label_tablename", "userHisBasePath", "formatLogPath", "outputPath"), loaded.keySet)
    val file = write(dir("conf") + "/a.conf", Seq("job { name = x, window { hours = 6 } }"))
    assertEquals(Map("name" -> "x", "window.hours" -> "6"), SparkUtils.parseConfigureNewFile(file, "job").toMap)
    assertThrows(classOf[ConfigException.Missing], () => SparkUtils.parseConfigureNewFile(file, "other"))
  }

  @Test def streamingConfig(): Unit = {
    assertEquals(Seq("127.0.0.1:9092", "m_ranker_request", "train_data_flow"),
      Seq(ConfigUtils.getKafkaHosts(), ConfigUtils.getKafkaTopics(), ConfigUtils.getKafkaGroupId()))
    assertEquals(Seq(30000, 5), Seq(ConfigUtils.getKafkaSessionTimoutMs(), ConfigUtils.getLogBatchMinute()))
  }

  // the reload thread fills the fill-rate maps from the configured files, skipping malformed and # lines;
  // a run that fails on a line is followed by the next one
  @Test def configurationLoader(): Unit = {
    val conf = "oss://bucket.example/conf/m_streaming/"
    write(conf + "fillrate_info.txt", Seq("123\t0.5|a|1"))
    write(conf + "fillrate_conf.txt", Seq("unit_a 0.3", "#unit_b 0.1"))
    write(conf + "default_ecpm.txt", Seq("us\t1.5", "x"))
    ConfigurationLoader.conf_thread_start(ss.sparkContext)
    Thread.sleep(3000)
    write(conf + "fillrate_info.txt", Seq("123_US\t0.5|a|1", "123_CN\t0.2|b|0", "9_random\t1|1|1", "bad"))
    val deadline = System.currentTimeMillis() + 30000
    while (ConfigurationLoader.defaultEcpmMap.isEmpty && System.currentTimeMillis() < deadline) Thread.sleep(100)
    ConfigurationLoader.excutor.shutdown()
    assertEquals(Map("123" -> Map("us" -> "0.5", "cn" -> "0.2")), ConfigurationLoader.infoMap)
    assertEquals(Map("unit_a" -> "0.3"), ConfigurationLoader.confMap)
    assertEquals(Map("us" -> "1.5"), ConfigurationLoader.defaultEcpmMap)
  }

  // files of a directory by name, leaving the shared file system open; times of each id by day; a missing file fails
  @Test def hdfsAndFileUtils(): Unit = {
    val d = dir("hdfs")
    write(d + "/ids.csv", Seq("1,x,1576773000000", "2,y,0", "1,z,1576773000000"))
    new java.io.File(d + "/sub").mkdir()
    val shared = FileSystem.get(new Configuration())
    assertEquals(Map("ids.csv" -> "ids.csv"), HdfsUtil.getFiles(d).toMap)
    assertSame(shared, FileSystem.get(new Configuration()))
    val day = new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new java.util.Date(1576773000000L))
    assertEquals(Map("1" -> Seq(day, day), "2" -> Seq(new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new java.util.Date(0)))),
      HdfsUtil.getFileContent(d + "/ids.csv").mapValues(_.asScala.toSeq))
    assertThrows(classOf[RuntimeException], () => HdfsUtil.getFileContent(d + "/none"))
    assertEquals(Seq(true, false), Seq(d + "/ids.csv", d + "/none").map(StreamingFileUtil.checkFileExist))
  }

  @Test def streamingDates(): Unit = {
    assertEquals(DateUtils.getDaysBefore("", 1), StreamingDateUtil.getBeforeDay(1))
    assertEquals(DateUtils.getDaysBefore("", -2), StreamingDateUtil.getBeforeDate("day", -2))
    assertEquals(10, StreamingDateUtil.getCurrentYmdh().length)
    assertThrows(classOf[MatchError], () => StreamingDateUtil.getBeforeDate("week", 1))
  }
}
