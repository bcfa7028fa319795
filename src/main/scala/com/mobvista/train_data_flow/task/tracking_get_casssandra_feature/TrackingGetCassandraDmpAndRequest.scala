package com.mobvista.train_data_flow.task.tracking_get_casssandra_feature

import java.util

import com.datastax.driver.core.ResultSet
import com.datastax.spark.connector._
import com.datastax.spark.connector.cql.CassandraConnector
import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.{DateUtils, SplitDayhour}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, Row, SaveMode,SparkSession}
import org.apache.spark.sql.functions._
import scala.collection.JavaConverters._
import scala.collection.JavaConversions._
import scala.util.{Failure, Success, Try}
import com.google.common.util.concurrent.{FutureCallback, Futures}

object TrackingGetCassandraDmpAndRequest extends Serializable {
  def main(args: Array[String]): Unit = {
    new TrackingGetCassandraDmpAndRequest().run(args)
  }
}

class TrackingGetCassandraDmpAndRequest extends Serializable {

  val unprintableRegExp = "[\\x00-\\x1f\\x7f]".r

  protected def run(args: Array[String]): Unit = {
    val dayhour = args(0)
    val outputPath = args(1)
    val day = dayhour.substring(0, 8)
    val splitDayhour = new SplitDayhour(dayhour)

    val parm = Dataflow.utils.parseConfig("cassandra/cassandraClusterInfo.yaml").asInstanceOf[util.LinkedHashMap[String, String]]
    val sparkConf = new SparkConf()
    sparkConf.set("spark.rdd.compress", "true")
      .set("spark.io.compression.codec", "lz4")
      .set("spark.sql.orc.filterPushdown", "true")
      .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .set("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
      .set("spark.cassandra.connection.host", parm.getOrDefault("CASSANDRA_HOST_TEST", ""))
      .set("spark.cassandra.connection.port", parm.getOrDefault("CASSANDRA_PORT", ""))
      .set("spark.cassandra.auth.username", parm.getOrDefault("CASSANDRA_USER", ""))
      .set("spark.cassandra.auth.password", parm.getOrDefault("CASSANDRA_PASSWD", ""))
      .set("spark.cassandra.connection.connections_per_executor_max", "600")
      .set("spark.cassandra.connection.factory", "com.mobvista.train_data_flow.task.tracking_get_casssandra_feature.CustomConnectionFactory")
      .set("spark.default.parallelism", "20")
    val ss = Dataflow.initSparkSession(sparkConf, "yarn-cluster")
    val cassandraConnector = CassandraConnector.apply(sparkConf)

    def getCassandraDF(logType: String): DataFrame = {
      val inputPath = s"oss://data-bucket.example/mob-ad/adn/tracking-v3/${logType}/${splitDayhour.year}/${splitDayhour.mounth}/${splitDayhour.day}/*/${splitDayhour.hour}/*"
      import ss.implicits._
      val rdd = ss.sparkContext.textFile(inputPath)
        .repartition(repartitionNum(logType))
        .map(row => {
          InputInfo(logType, row)
        })
        .filter(row => filterMsystem(row))
        .map(input => input.tracking)
        .map(row => getDmpFeature(row)).mapPartitions(iterator => {
        getRequestFeature(cassandraConnector, iterator)
      }).map(row => {
        formatSchema(row)
      }).map(row => {
        JoinCassandraFeature(
          row.getString(0),
          row.getString(1),
          row.getString(2)
        )
      })
      val tmpDF = rdd.toDF.withColumn("logtype", lit(logType))
      tmpDF
    }

    val logTypeList = Array(
      "only_impression",
      "impression_cpc",
      "impression_cpm"
    )

    var unionDF: DataFrame = getCassandraDF("impression")
    for (logType <- logTypeList) {
      unionDF = unionDF.union(getCassandraDF(logType))
    }
    unionDF.write.mode(SaveMode.Overwrite).option("compression", "snappy").orc(outputPath)

  }

  def repartitionNum(logType: String): Int = {
    logType match {
      case "impression" => 2000
      case "only_impression" => 200
      case "impression_cpc" => 200
      case "impression_cpm" => 200
      case "click_cpm" => 30
      case "click" => 50
      case "click_cpc" => 30
      case "install" => 30
    }
  }

  def formatSchema(row: String): Row = {
    val list = row.split("\u0005")
    val tracking = Try(list(0)).getOrElse("")
    val dmp = Try(list(1)).getOrElse("")
    val request = Try(list(2)).getOrElse("")
    Row(tracking, dmp, request)

  }

  def filterRequest(list: Array[String]): String = {
    val trackingList = list(0).split("\t")
    val platform: String = trackingList(13)
    val deviceId: String = platform match {
      case "ios" => trackingList(43)
      case "android" => trackingList(42)
      case _ => "-1"
    }
    val result = if (deviceId.length > 10 && !deviceId.equals("00000000-0000-0000-0000-000000000000") && !deviceId.equals("00000000") && !deviceId.equals("0000000000000000")) {
      list(2)
    } else {
      ""
    }
    result
  }

  def getDmpFeature(row: String): String = {
    row + "\u0005" + ""
  }

  def getRequestFeature(connector: CassandraConnector, iterator: Iterator[String]): util.Iterator[String] = {
    val session = connector.openSession()
    val res = new util.concurrent.CopyOnWriteArrayList[String]()
    val futures = new util.concurrent.CopyOnWriteArrayList[com.google.common.util.concurrent.ListenableFuture[ResultSet]]
    iterator.foreach(row => {
      try {
        val oriList = row.split("\u0005")
        val tracking = oriList(0)
        val list = tracking.split("\t")
        val extra5 = list(27).trim
        if (extra5.contains("'")) {
          throw new Exception("err request id = " + extra5)
        }
        val future = session.executeAsync(s"select * from m_realtime_feature.request where request_id='${extra5}' limit 1")
        Futures.addCallback(future, new FutureCallback[ResultSet]() {
          override def onSuccess(result: ResultSet): Unit = {
            try {
              val resultSet = result.one()
              val request = resultSet.getString("value").split("\u0007\u0007\u0007")(0)
              res.add(row + "\u0005" + request)
            } catch {
              case e: NullPointerException =>
                res.add(row + "\u0005" + "")
            }
          }

          override def onFailure(err: Throwable): Unit = {
            res.add(row + "\u0005" + "")
          }
        })
        futures.add(future)
      } catch {
        case e: Exception => res.add(row + "\u0005" + "")
          e.printStackTrace()
      }
    })
    val allAsList = Futures.successfulAsList(futures)
    allAsList.get()
    session.close()
    res.iterator()
  }

  def parseYesterdayFromRequestID(extra5: String): String = {
    val t = Try(DateUtils.parseHex2Long(extra5.substring(0, 8)))
    t match {
      case Success(s) =>
        DateUtils.getDaysBefore(
          DateUtils.parseLongTime2DateYMD(s), 1)
      case Failure(e) =>
        "0"
    }
  }

  def getExtra5(extra5: String): String = {
    extra5.split("\\|", -1)
      .headOption
      .getOrElse("")
  }

  def filterMsystem(input:InputInfo): Boolean = {
    val row = input.tracking
    val gLogType = input.logType
    val list: Array[String] = row.split("\t", -1)
    var filterSign = true
    try {
      val campaignId = list(7)
      val scenario = list(9)
      val adType = list(10)
      val countryCode = list(19).toLowerCase
      val extra3 = list(25)
      val extra9 = list(31)
      val redu = list(39)
      val extNativeVideo = list.lift(65).getOrElse("")
      val letterPattern = "^[a-zA-Z]+$".r
      if (list.size >= 40
        && extra3.contains("MNormalAlphaModelRanker")
        && letterPattern.findAllIn(countryCode).length != 0
        && (gLogType != "install" || (extra9 != "2" && redu != "2"))
        && (gLogType != "install" || !Set("server_clever_m", "server_clever_mp", "server_clever_sa").contains(scenario))
        && (adType != "0")
        // only_impression keeps wall traffic only
        && (gLogType != "only_impression" || adType.contains("wall"))
        && (gLogType != "impression" || adType != "native" || extNativeVideo != "3")) {
        if (campaignId != "0" || gLogType == "only_impression") {
          return filterSign
        }
      }
      filterSign = false
    } catch {
      case e: Exception =>
        filterSign = false
    }
    filterSign
  }
}

case class InputInfo(logType: String, tracking: String)

case class JoinCassandraFeature(tracking: String, dmp: String, request: String)
