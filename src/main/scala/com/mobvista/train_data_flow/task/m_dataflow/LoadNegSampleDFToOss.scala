package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.Dataflow.output
import org.apache.spark.sql.SparkSession
import org.apache.spark.SparkConf

object LoadNegSampleDFToOss {
  def main(args: Array[String]): Unit = {
    val sparkConf = new SparkConf()
    sparkConf.set("spark.rdd.compress","true")
    sparkConf.set("spark.io.compression.codec", "lz4")
    sparkConf.set("spark.sql.orc.filterPushdown", "true")
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    sparkConf.set("spark.sql.warehouse.dir", "oss://data-bucket.example/spark-warehouse")
    val ss: SparkSession = Dataflow.initSparkSession(sparkConf, "yarn-cluster")
    val argsName = Array("date", "crt_md5_path", "third_party_path", "output_path")
    val option = Dataflow.initOption(args, argsName)
    val date = option.getOptionValue("date")
    val crtPathLst = Array[String]("crt_md5_path", "third_party_path").map(x => option.getOptionValue(x))
    val outputPath = option.getOptionValue("output_path")

    val formatLogDF = new FormatLog(ss, date, crtPathLst).returnFinalDataFrame()
    val negSampleDF = new NegSample(ss, formatLogDF, date).returnFinalDataFrame()

      output.writeDFAsTextGz(negSampleDF, outputPath,"\u0007")

  }

}
