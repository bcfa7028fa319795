package com.mobvista.train_data_flow.task.cassandra_test

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.{CassandraReader, DateUtils, SplitDayhour}
import org.apache.spark.SparkConf

import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.Row

object TrackingGetCassandra {
  def main(args: Array[String]): Unit = {
    val dayhour = args(0)
    val dmpLastDate = args(1)
    val logTypeList = Array("impression")

    val day = dayhour.substring(0, 8)

    val splitDayhour = new SplitDayhour(dayhour)
    val parm = Dataflow.utils.parseConfig("cassandra/cassandraClusterInfo.yaml").asInstanceOf[java.util.LinkedHashMap[String, String]]
    val sparkConf = new SparkConf()
    sparkConf.set("spark.rdd.compress", "true")
    sparkConf.set("spark.io.compression.codec", "lz4")
    sparkConf.set("spark.sql.orc.filterPushdown", "true")
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    sparkConf.set("spark.sql.warehouse.dir", "s3://test-bucket.example/spark-warehouse")
    sparkConf.set("spark.cassandra.connection.host", parm.getOrDefault("CASSANDRA_HOST_TEST", ""))
    sparkConf.set("spark.cassandra.connection.port", parm.getOrDefault("CASSANDRA_PORT", ""))
    sparkConf.set("spark.cassandra.auth.username", parm.getOrDefault("CASSANDRA_USER", ""))
    sparkConf.set("spark.cassandra.auth.password", parm.getOrDefault("CASSANDRA_PASSWD", ""))
    sparkConf.set("spark.cassandra.connection.connections_per_executor_max", "2000")
    sparkConf.set("spark.cassandra.input.consistency.level", "one")
    sparkConf.set("spark.cassandra.concurrent.reads", "2048")
    val ss = Dataflow.initSparkSession(sparkConf, "yarn-cluster")

    import ss.sqlContext.implicits._
    val cassandraReader = new CassandraReader(ss.sparkContext)

    logTypeList.foreach(logType => {
      val COALESCE = logType match {
        case "impression" => 500;
        case "only_impression" => 20;
        case "impression_cpc" => 20;
        case "click" => 20;
        case "click_cpc" => 20;
        case "install" => 20
      }

      val inputPath = s"s3://ad-bucket.example/adn/tracking-v3/${logType}/${splitDayhour.year}/${splitDayhour.mounth}/${splitDayhour.day}/${splitDayhour.hour}/*/*"
      val outputPath = s"s3://test-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/$logType/$day/$dayhour"
      val rdd = ss.sparkContext.textFile(inputPath).repartition(2000)

      val rdd1 = rdd
        .map(x => InputInfo(logType, dmpLastDate, x))
        .filter(x => filterMsystem(x)).map(x => x.tracking)
        .mapPartitions(row => {
          row.map(line => {
            val list = line.split("\t", -1)
            val extra5 = list(27)
            val platform = list(13)
            val dev_id = platform match {
              case "ios" => list(43)
              case "android" => list(42)
              case _ => "-1"
            }
            val dmpDate = {
              val requestYesterday = parseYesterdayFromRequestID(extra5)
              if (requestYesterday >= dmpLastDate) {
                dmpLastDate
              } else {
                requestYesterday
              }
            }
            val dmp = if (dev_id == "00000000-0000-0000-0000-000000000000" || dev_id == "0" || dev_id == "" || dev_id.equals("null") || (dev_id.length != 36 && dev_id.length != 16) || dmpDate == "0") {
              ""
            } else {
              try {
                cassandraReader.readDMP(dev_id, dmpDate)
              } catch {
                case e: Exception => ""
              }
            }
            var request = ""
            try {
              val requestId = getExtra5(extra5)
              request = cassandraReader.readRequest(requestId)
            } catch {
              case e: Exception => request = ""
            }
            Row(line, dmp, request)
          })
        })
        .map(x => AddCassandraFeature(x.getString(0), x.getString(1), x.getString(2)))
      val getCassandraDF = rdd1.toDF

      val tableName = "generate_train_data." + logType
      val partition = s"day=$day,dayhour=$dayhour"
      Dataflow.output.saveDFAsTextOnHive(ss, getCassandraDF, "\u0005", outputPath, tableName, partition)
    })
  }

  def parseYesterdayFromRequestID(extra5: String): String = {
    val t = Try(DateUtils.parseHex2Long(extra5.substring(0, 8)))
    t match {
      case Success(s) => DateUtils.getDaysBefore(DateUtils.parseLongTime2DateYMD(s), 1)
      case Failure(e) => "0"
    }
  }

  def getExtra5(extra5: String): String = {
    extra5.split("\\|", -1).headOption.getOrElse("")
  }

  def filterMsystem(input: InputInfo): Boolean = {
    val row = input.tracking
    val g_log_type = input.logType
    val list = row.split("\t", -1)
    lazy val campaignId = list(7)
    lazy val scenario = list(9)
    lazy val ad_type = list(10)
    lazy val country_code = list(19).toLowerCase
    var filter_sign = true //set flase to filter
    lazy val extra3 = list(25)
    lazy val extra9 = list(31)
    lazy val redu = list(39)
    lazy val ext_nativeVideo = list.lift(65).getOrElse("")
    val letter_pattern = """^[a-zA-Z]+$""".r

    if ((list.size >= 40) && extra3.contains("MNormalAlphaModelRanker") &&
      (letter_pattern.findAllIn(country_code).length != 0) && ((g_log_type != "install") ||
      ((extra9 != "2") && (redu != "2"))) && ((g_log_type != "install") ||
      !Set("server_clever_m", "server_clever_mp", "server_clever_sa").contains(scenario)) &&
      (ad_type != "0") && ((g_log_type != "only_impression") || ad_type.contains("wall")) && ((g_log_type != "impression") ||
      (ad_type != "native") || (ext_nativeVideo != "3"))) {
      if (campaignId != "0") {
        filter_sign
      } else {
        if (g_log_type == "only_impression") {
          filter_sign
        } else {
          filter_sign = false
          filter_sign
        }
      }
    } else {
      filter_sign = false
      filter_sign
    }
  }
}

case class AddCassandraFeature(tracking: String, dmp: String, request: String)

case class InputInfo(logType: String, dmpLastDate: String, tracking: String)
