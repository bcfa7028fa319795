/*
 * Builds one day's partition of recently active devices with interest tags. Device ids come from
 * generate_train_data.devid_daily: M rows over the window from getDayBefore(yesterday, 6) and DSP
 * rows from getDayBefore(yesterday, 13), each ending at yesterday. The ids are lowercased and
 * grouped by devid and region with their system labels merged. They are then inner-joined to that
 * day's business='all' rows of dev.dm_interest_tag_orc and written as ORC to partition
 * day=yesterday.
 */
package com.mobvista.train_data_flow.task.recent_active_dmp

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object RecentActiveDmp extends Serializable {
  def main(args: Array[String]): Unit = {
    new RecentActiveDmp(args).run()
  }
}

class RecentActiveDmp  (args: Array[String])extends Serializable {
  val ss: SparkSession = Dataflow.initSparkSession()
  /**
   * The pattern throws a MatchError unless exactly two arguments are given.
   */
  val Array(yesterday, ouputPath) = args

  def run(): Unit ={
    import ss.sqlContext.implicits._
    val devidDF = getDevid()
    val dmpDF = getDmp()
    // Inner join: devices without a tag row are dropped; both sides are lowercased so the ids
    // match.
    val activeDF = devidDF.join(dmpDF, $"devid" === $"device_id", "inner").
      select("devid","region","system","device_type","platform","tags")
    val saveHiveName = "dev.recent_active_dmp"
    val saveHivePartition = "day="+yesterday
    Dataflow.output.saveDFAsOrcOnHive(ss, activeDF, ouputPath, saveHiveName, saveHivePartition)
  }

  def getDevid(): DataFrame ={
    import ss.sqlContext.implicits._
    val startDateM = Dataflow.utils.getDayBefore(yesterday, 6)
    val startDateDSP = Dataflow.utils.getDayBefore(yesterday, 13)
    val sqlExec =s"""
         |SELECT
         |   *
         |FROM
         |   generate_train_data.devid_daily
         |WHERE
         |   (system like '%M%' AND day >= ${startDateM} AND day <= ${yesterday})
         |   OR
         |   (system like '%DSP%' AND day >= ${startDateDSP} AND day <= ${yesterday})
         |
      """.stripMargin
    val df = Dataflow.input.hive(ss, sqlExec)
    // A stored row may already hold "M,DSP", so rows "M,DSP" and "M" collect to "M,DSP,M";
    // mergeSystem then reduces this to the two distinct names.
    val constinctDF = df.withColumn("devid",lower($"devid")).groupBy("devid","region")
      .agg(concat_ws(",",collect_set("system")).as("system")).withColumn("system",mergeSystem($"system"))
    constinctDF
  }
  // removes duplicate names from a comma-separated system list
  def mergeSystem = udf((str:String)=>{
    var result = ""
    if(str.isEmpty){
      result = str
    }else{
      result = str.split(",").toSet.mkString(",")
    }
    result
  })
  def getDmp(): DataFrame ={
    import ss.sqlContext.implicits._
    val sqlExec =
      """
         |
         |SELECT
         |    *
         |FROM
         |    dev.dm_interest_tag_orc
         |WHERE
         |    concat(year, month, day) = '""".stripMargin + yesterday + """'
         |    AND
         |    business='all'
         |
     """.stripMargin
    val df = ss.sql(sqlExec).withColumn("device_id",lower($"device_id"))
    df
  }
}
