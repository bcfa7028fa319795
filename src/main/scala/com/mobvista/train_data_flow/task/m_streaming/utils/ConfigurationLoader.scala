/*
 * Loads three lookup tables from text files whose paths come from properties, and keeps them in
 * volatile fields that a single-thread scheduler refreshes. conf_thread_start schedules the
 * reload, and each run calls the three loaders in turn. Each loader reads its file through the
 * given SparkContext, collects it to the driver and builds an immutable map, so readers only ever
 * see whole maps swapped in, never partly built ones. The latch is released after the first run in
 * which all three loads succeed.
 */
package com.mobvista.train_data_flow.task.m_streaming.utils

import java.util.Properties
import java.util.concurrent.{CountDownLatch, Executors, TimeUnit}

import org.apache.commons.lang.StringUtils
import org.apache.spark._
import org.apache.spark.SparkContext._

object ConfigurationLoader {
  val config: Properties = ConfigUtils.loadConfig()

  private val fillrate_conf_path = config.getProperty("fillrate.conf.path")
  private val fillrate_info_path = config.getProperty("fillrate.info.path")
  private val default_ecpm_path = config.getProperty("default.ecpm.path")

  /**
   * Maps unitId to lowercased country code to fillrate, as built by getFillrateInfo.
   */
  @volatile var infoMap: Map[String, Map[String, String]] = Map[String, Map[String, String]]()
  @volatile var confMap: Map[String, String] = Map[String, String]()
  @volatile var defaultEcpmMap: Map[String, String] = Map[String, String]()
  /**
   * Counted down once all three maps have loaded in a single run; later countDown calls do
   * nothing.
   */
  private val lock = new CountDownLatch(1)

  val excutor = Executors.newScheduledThreadPool(1)

  def conf_thread_start(sc_conf: SparkContext): Unit = {
    // Starts at once and repeats every 10 seconds. A run that throws, for example on an unreadable
    // path or a malformed line, is printed and leaves the maps as they were; the next run tries again.
    excutor.scheduleAtFixedRate(new Runnable {
      override def run(): Unit = {
        // reload every 10 seconds
        try {
          // The maps are assigned one at a time, so if a later loader throws, the earlier maps
          // keep their new values while the latch stays closed.
          infoMap = getFillrateInfo(sc_conf)
          confMap = getFillrateConf(sc_conf)
          defaultEcpmMap = getDefaultEcpm(sc_conf)
          lock.countDown()
        } catch {
          case e: Exception => e.printStackTrace()
        }
      }
    }, 0, 10, TimeUnit.SECONDS)
  }

  def getFillrateInfo(sc: SparkContext): Map[String, Map[String, String]] = {
    var fillrateMap = Map[String, Map[String, String]]()
    val infoMapArr = sc.textFile(fillrate_info_path)
    // Keeps only non-empty lines with exactly two tab-separated fields and no "random"; duplicate
    // keys collapse to one entry in collectAsMap.
    val result = infoMapArr.filter(r => r.nonEmpty && !r.contains("random") && r.split("\t").length == 2).map{
      line => line.split("\t") match {
        case splits => (splits(0), splits(1))
      }
    }.collectAsMap()
    // key is "<unitId>_<countryCode>", value is "<fillrate>|...|<flag>"
    result foreach {
      line =>
        line match {
          case (k, v) =>
            val keySplits = k.split("_")
            val valueSplits = v.split("\\|")

            // For "123_US" with "0.5|a|b" this yields infoMap("123")("us") = "0.5". A key without
            // "_" or a value with fewer than three fields throws and fails the whole run.
            val unitId = keySplits(0)
            val countryCode = keySplits(1).toLowerCase
            val fillrate = valueSplits(0)
            val flag = valueSplits(2)
            if (fillrateMap.contains(unitId)){
              val tempMap = fillrateMap(unitId).+(countryCode -> fillrate)
              fillrateMap = fillrateMap.updated(unitId, tempMap)
            } else {
              val tempMap = Map(countryCode -> fillrate)
              fillrateMap = fillrateMap.updated(unitId, tempMap)
            }
        }
    }
    fillrateMap
  }

  def getDefaultEcpm(sc: SparkContext): Map[String, String] = {
    var defaultMap = Map[String, String]()
    val defaultArr = sc.textFile(default_ecpm_path)
    val result = defaultArr.filter(line => line.nonEmpty && line.split("\t").length == 2)
      .map {
        line => line.split("\t") match {
          case splits => (splits(0), splits(1))
        }
      }.collectAsMap()
    result foreach {
      line =>
        line match {
          case (k, v) =>
            defaultMap = defaultMap.+(k -> v)
        }
    }
    defaultMap
  }

  def getFillrateConf(sc: SparkContext): Map[String, String] = {
    var confMap = Map[String, String]()
    val confMapArr = sc.textFile(fillrate_conf_path)
    val conf = confMapArr.filter(_.nonEmpty)
      .map { line => StringUtils.splitPreserveAllTokens(line, "\n", -1) }
      .map { splits => (splits.mkString(","), 1) }
      .collectAsMap()
    // lines containing '#' are skipped
    conf.filter(!_._1.contains("#")) foreach {
      line =>
        line match {
          case (k, v) =>
            // Splits on each single whitespace character, so "timeout 30" gives "timeout" -> "30",
            // while a line with no whitespace throws.
            val splits = k.split("\\s")
            confMap = confMap.+(splits(0) -> splits(1))
        }
    }
    confMap
  }
}
