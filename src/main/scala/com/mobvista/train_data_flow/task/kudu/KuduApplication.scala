/*
 * Reads the single hour 2019121913 from Kudu, requesting five columns as name@alias pairs. It
 * keeps ten rows whose first alias equals '1' and writes them as CSV to a fixed S3 path, after
 * deleting whatever is already there.
 */
package com.mobvista.train_data_flow.task.kudu

import java.net.URI

import com.mobvista.dataflow.Dataflow.input
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession

object KuduApplication {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .appName("HiveToKudu")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "s3://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val col="sun_moon_label@test1,language@test2,unit_his_imp@test3,unit_his_clk@test4,unit_his_ins@test5"

    input.kudu(spark,"2019121913","2019121913",col.split(",")).createOrReplaceTempView("kudu")

    val df = spark.sql(
      s"""
        |select test1,test2,test3,test4,test5 from kudu where ${col.split(",")(0).split("@")(1)}='1' limit 10
      """.stripMargin)
    val output = "s3://data-bucket.example/dataplatform/DataWareHouse/offline/test_mydata16"
    // The filesystem is resolved from the bucket root with Spark's Hadoop configuration, and the
    // output directory is deleted recursively before writing.
    FileSystem.get(new URI(s"s3://data-bucket.example"), spark.sparkContext.hadoopConfiguration).delete(new Path(output), true)
    df
        .write
        .mode("overwrite")
        .csv(output)
  }

}
