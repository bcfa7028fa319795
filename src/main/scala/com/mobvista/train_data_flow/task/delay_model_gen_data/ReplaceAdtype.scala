package com.mobvista.train_data_flow.task.delay_model_gen_data

import com.mobvista.train_data_flow.common.utils.{SparkApp, SparkOps}
import scala.collection.mutable.ArrayBuffer
object ReplaceAdtype {

  case class Line(line : String)

  val android_sdk_version = "8.1.40"
  val ios_sdk_version = "2.3.0"

  def main(args: Array[String]): Unit = {
    val ss = SparkApp.initSS()

    val inputPath = args(0)
    val outputPath = args(1)
    val adtypeIndex = args(2).toInt

    import ss.sqlContext.implicits._

    val rdd = ss.sparkContext.textFile(inputPath).filter(!_.isEmpty)
      .map(row => {
        try{
          val lst = row.split("\u0002", -1)
          val sdk_version = lst(adtypeIndex - 1)
          val adtype = lst(adtypeIndex)
          lst(adtypeIndex) = changeAdtype(adtype, sdk_version)
          lst.mkString("\u0002")
        } catch {
          case e: Exception =>
            null
        }
      }).filter( _ != null).map(r => Line(r))

    val newAdtypeDF = rdd.toDF()
    val randShuffleDF = SparkOps.getRandShuffleDF(ss.sqlContext, newAdtypeDF, 10)
    val finalRDD = randShuffleDF.rdd.map(_.mkString("\u0002"))

    finalRDD.saveAsTextFile(outputPath)

  }

  def changeAdtype(ad_type : String, sdk_version : String) : String = {
    var is_new_sdk = false
    var ad_type_new = ""
    var version = ""

    if (ad_type == "native"){
      if (sdk_version.contains("mal_")){
        version = sdk_version.split("_")(1)
        if (version.split("\\.").length == 3){
          is_new_sdk = is_new_sdkversion(version, android_sdk_version)
          ad_type_new = if (is_new_sdk) "native_video" else "native_image"
        } else {
          ad_type_new = "native_unknown"
        }
      } else if (sdk_version.contains("mi_")){
        version = sdk_version.split("_")(1)
        if (version.split("\\.").length == 3){
          is_new_sdk = is_new_sdkversion(version, ios_sdk_version)
          ad_type_new = if (is_new_sdk) "native_video" else "native_image"
        } else {
          ad_type_new = "native_unknown"
        }
      } else if (sdk_version.contains("mp_")){
        ad_type_new = "native_image"
      } else {
        ad_type_new = "native_unknown"
      }
    } else {
      ad_type_new = ad_type
    }

    ad_type_new
  }

  def is_new_sdkversion(version : String, version_base : String) : Boolean ={

    val version_list = version.split("\\.")
    val version_base_list = version_base.split("\\.")

    var max_size = 0
    var version_test_list = new ArrayBuffer[String]()
    var version_base_after_list = new ArrayBuffer[String]()

    var version_str = ""
    var version_base_str = ""

    var size = 0
    var flag = false

    for (v <- version_list){
      size = v.length
      if (size > max_size) {
        max_size = size
      }
    }

    if (max_size < 2) max_size = 2

    // left-pad every part with zeros to max_size so the joined strings compare lexically
    for (v <- version_list) {
      size = v.length
      for (a <- 0 until (max_size - size)){
        version_test_list += "0"
      }
      version_test_list += v
    }

    version_str = version_test_list.mkString("")

    for (v <- version_base_list) {
      size = v.length
      for (a <- 0 until (max_size - size)){
        version_base_after_list += "0"
      }
      version_base_after_list += v
    }

    version_base_str = version_base_after_list.mkString("")

    if (version_str.compareTo(version_base_str) >= 0) flag = true else flag = false

    flag
  }

}
