/*
 * Reads one hour of rows from a Kudu table, rewrites idfa and gaid with a CASE rule in Spark SQL,
 * and writes the result back to that table. The hour comes from the first argument.
 */
package com.mobvista.train_data_flow.task.exp_tmp

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.SparkSession

object NewIdfaAndGaid {
  def main(args: Array[String]): Unit = {

    //获取传进来的参数
    val day_hour = args(0)
    val kuduTableName = "m_system_train_data"


    val spark = SparkSession.builder()
      .appName("new_idfa_gaid")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    // The flag and advname columns in this list are the inputs to the CASE conditions below.
    val inputCols = "idfa,gaid,advname_new_id_flag,advname_idfa,advname_gaid"

    // Reads only the one hour day_hour, since start and end are the same value.
    val read = Dataflow.input().kudu(spark,kuduTableName,day_hour,day_hour,inputCols.split(","),true)
    // The query reads from this view by the name kudu. For example, advname_idfa '4' with
    // advname_new_id_flag '1' gives idfa_new '5'; any other row keeps its idfa.
    read.createOrReplaceTempView("kudu")
    // advname_new_id_flag为1且advname_idfa/advname_gaid为4时，idfa/gaid置为5
    val outputDF = spark.sql(
      """
        |select extra5,ctr_label,unit_id,date,cvr_label,campaign_id,day_hour,
        |case when advname_idfa='4' and advname_new_id_flag='1' then '5' else idfa end as idfa_new,
        |case when advname_gaid='4' and advname_new_id_flag='1' then '5' else gaid end as gaid_new
        |from kudu
      """.stripMargin)

    // Writes back into kuduTableName, the same table that was read above.
    Dataflow.output().saveDFToKudu(spark, kuduTableName, outputDF)
  }
}
