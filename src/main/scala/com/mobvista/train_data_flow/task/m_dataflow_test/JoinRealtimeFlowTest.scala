package com.mobvista.train_data_flow.task.m_dataflow_test

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.task.m_dataflow.JoinRealtimeFlow
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object JoinRealtimeFlowTest {
  def main(args: Array[String]): Unit = {

    val sparkConf = new SparkConf()
    sparkConf.setMaster("local")
    sparkConf.set("spark.speculation", "false")
    sparkConf.set("spark.kryo.referenceTracking", "false")
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    sparkConf.set("spark.hadoop.validateOutputSpecs", "false")
    sparkConf.set("spark.speculation", "false")
    sparkConf.set("spark.kryoserializer.buffer.max", "256m")
    sparkConf.set("spark.kryoserializer.buffer", "64m")

    val ss = SparkSession.builder()
      .config(sparkConf)
      .getOrCreate()

    ss.sparkContext.setLogLevel("WARN")

    val inputPath = "D:\\work-space\\mv-gitlab\\train_data_flow\\dataflow-job\\src\\main\\scala\\com\\mobvista\\train_data_flow\\task\\m_dataflow_test\\test.txt"

    val col: Array[String] = Array("package_name","unit_id","campaign_id","ad_type","country_code","extra5","request")
    val baseDF = Dataflow.input.txt(ss, inputPath, col = col, sep = "\u0005")
    baseDF.show(false)

    // JoinRealtimeFlow
    val joinRealtimeFlow = new JoinRealtimeFlow(ss,"2019112609",baseDF)
    val joinRealtimeFlowDF = joinRealtimeFlow.returnFinalDataFrame()
    joinRealtimeFlowDF.show(false)

  }
}
