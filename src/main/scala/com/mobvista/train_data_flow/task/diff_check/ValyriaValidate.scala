/*
 * Spark job that loads base and experiment text data with the same parsed column list, matches
 * rows on a fixed composite key, and reports base rows whose key is missing from the experiment or
 * whose other columns differ. Key columns and a few named extras are left out of the compared
 * values.
 */
package com.mobvista.train_data_flow.task.diff_check

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.SparkConf

object ValyriaValidate {
  def main(args: Array[String]): Unit = {

    val sparkConf = new SparkConf()
    sparkConf.set("spark.rdd.compress", "true")
    sparkConf.set("spark.io.compression.codec", "lz4")
    sparkConf.set("spark.sql.orc.filterPushdown", "true")
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    sparkConf.set("spark.sql.warehouse.dir", "oss://warehouse-bucket.example/spark-warehouse")

    val spark = Dataflow.initSparkSession(sparkConf, "yarn-cluster")

    val exp_name = args(0)
    val base_path = args(1)
    val exp_path = args(2)
    val config_yml = args(3)
    val config_arr = args(4)

    println("=======================********** " + exp_name + " **********==========================")
    val utils = new Utils
    val valyriaParm = utils.parseConfig(config_yml)
    // These parsed names, in order, are the schema for both inputs and the source of the value
    // columns.
    val valyriaCols = utils.parseConfigArr(valyriaParm, config_arr).toArray

    val join_key = "ctr_label,cvr_label,extra5,unit_id,campaign_id"
    val new_cols = "tt"
    // Key columns plus tt, ivr_label and rand are removed from the value comparison.
    val useless_cols = join_key + "," + new_cols + ",ivr_label,rand"
    val useless_arr = useless_cols.split(",")

    val value_cols_buf: scala.collection.mutable.ArrayBuffer[String] = scala.collection.mutable.ArrayBuffer()
    for (col <- valyriaCols) {
      if (!useless_arr.contains(col)) value_cols_buf += col
    }
    val value_cols = value_cols_buf.toArray.mkString(",")
    println("======== value cols: " + value_cols)

    val baseDF = Dataflow.input.txt(spark, base_path, valyriaCols, "\002")
    baseDF.persist()
    println("!!!!!!! base count: " + baseDF.count())
    baseDF.createOrReplaceTempView("base")

    val expDF = Dataflow.input.txt(spark, exp_path, valyriaCols, "\002")
    expDF.persist()
    expDF.createOrReplaceTempView("exp")
    println("!!!!!!! exp count: " + expDF.count())

    // Each side collapses its key and its value columns into single strings joined with \002. The
    // left join from base marks rows with no matching experiment key as 'not found' and otherwise
    // keeps those whose value strings differ, showing both joined by slashes. Keys found only in
    // the experiment are not reported, and a key repeated in the experiment yields one result row
    // per match.
    val reDF = spark.sql(
      s"""
        |select case when e.key is null then 'not found' else 'eq' end as exists,
        |case when b.value<>e.value then concat_ws('///////',b.value,e.value) else 'eq' end as diff
        |from
        |(select concat_ws('\\002',$join_key) as key,
        |concat_ws('\\002',$value_cols) as value
        |from base) b
        |left join
        |(select concat_ws('\\002',$join_key) as key,
        |concat_ws('\\002',$value_cols) as value
        |from exp) e
        |on b.key=e.key
        |where e.key is null or b.value<>e.value
      """.stripMargin)
    reDF.persist()
    println("!!!!!!! diff num: " + reDF.count())
    println("!!!!!!! key not exists num: " + reDF.filter("exists='not found'").count())
    println("======== show diff: ")
    reDF.show(false)

    baseDF.show
    expDF.show

  }
}
