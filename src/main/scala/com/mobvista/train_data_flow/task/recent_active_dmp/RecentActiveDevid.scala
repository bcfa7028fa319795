package com.mobvista.train_data_flow.task.recent_active_dmp

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._

object RecentActiveDevid extends Serializable {
  def main(args: Array[String]): Unit = {
    new RecentActiveDevid(args).run()
  }
}

class RecentActiveDevid (args: Array[String])extends  Serializable {
  private val ss: SparkSession = Dataflow.initSparkSession()
  private val Array(yesterday, ouputPath) = args

  def run(): DataFrame ={
    val devidDF = mergeAllDevid().coalesce(500)
    val saveHiveName = "generate_train_data.devid_daily"
    val saveHivePartition = "day="+yesterday
    Dataflow.output.saveDFAsOrcOnHive(ss, devidDF, ouputPath, saveHiveName, saveHivePartition)
  }
  
  def mergeAllDevid(): DataFrame ={
    val devidM = getMDevid()
    val devidDsp = getDspDevid()
    val unionDF = devidM.union(devidDsp).groupBy("devid","region")
      .agg(concat_ws(",",collect_set("system")).as("system"))
    unionDF
  }

  def getMDevid(): DataFrame ={
    val system = "M"
    // devid falls back from idfa/gaid to imei, dev_id and finally ext_sysId
    val sqlExec =
      s"""
       |select
       |   '$system' as system,
       |   re as region,
       |   case
       |   when platform in ('ios') and idfa not in ('', '0', '00000000-0000-0000-0000-000000000000', '0000000000000000', '00000000') and length(idfa) > 10 then idfa
       |   when platform in ('android') and gaid not in ('', '0', '00000000-0000-0000-0000-000000000000', '0000000000000000', '00000000') and length(gaid) >10  then gaid
       |   when platform in ('ios') and (length(idfa) < 10 or idfa in ('', '0', '00000000-0000-0000-0000-000000000000', '0000000000000000', '00000000')) then
       |         case
       |         when ext_sysId like "%,%" and length(split(ext_sysId,",")[0])>0 then split(ext_sysId,",")[0]
       |         when ext_sysId like "%,%" and length(split(ext_sysId,",")[0])=0 and length(split(ext_sysId,",")[1])>0 then split(ext_sysId,",")[1]
       |         else '' end
       |   when platform in ('android') and (length(gaid) < 10  or gaid in ('', '0', '00000000-0000-0000-0000-000000000000', '0000000000000000', '00000000'))  then
       |         case
       |         when   (imei not regexp '^0*$$') then imei
       |         when   (imei regexp '^0*$$') then
       |               case
       |               when  (dev_id not regexp "^0*$$") then dev_id
       |               when  (dev_id regexp "^0*$$") then
       |                     case
       |                     when ext_sysId like "%,%" and length(split(ext_sysId,",")[0])>0 then split(ext_sysId,",")[0]
       |                     when ext_sysId like "%,%" and length(split(ext_sysId,",")[0])=0 and length(split(ext_sysId,",")[1])>0 then split(ext_sysId,",")[1]
       |                     else '' end
       |               else '' end
       |         else '' end
       |   else '' end as devid
       |   FROM
       |    dwh.ods_adn_trackingnew_request
       |   WHERE
       |    concat(yyyy, mm, dd) = '${yesterday}'
       |    AND
       |    strategy like ('%MNormalAlphaModelRanker%')
 """.stripMargin
    println("getMDevid -> " + sqlExec)
    val df = ss.sql(sqlExec).filter(" devid != '' ").coalesce(40000).dropDuplicates("devid","region","system")
    df
  }

  def getDspDevid(): DataFrame ={
    val system = "DSP"
    val sqlExec =
      s"""
         |SELECT
         |   '$system' as system,
         |   rg as region,
         |   googleadid as devid
         |FROM
         |   adn_dsp.log_adn_dsp_request_orc_hour
         |WHERE
         |    concat(yr, mt, dt) = '${yesterday}'
         |    AND
         |    googleadid not in ('', '0', '00000000-0000-0000-0000-000000000000', '0000000000000000', '00000000')
      """.stripMargin
    println("getDspDevid -> " + sqlExec)
    val df = ss.sql(sqlExec).coalesce(40000).distinct()
    df
  }
}
