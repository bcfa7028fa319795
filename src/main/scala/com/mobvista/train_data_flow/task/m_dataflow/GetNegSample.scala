package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.{DataFrame, SparkSession}

class GetNegSample(ss: SparkSession, neg_sample_path: String) extends Dataflow {
  override def returnFinalDataFrame(): DataFrame = {
    val utils = new Utils()
    val negSampleParm = utils.parseConfig("m_dataflow/NegSample.yml")
    val negSampleCols = utils.parseConfigArr(negSampleParm, "negSample")
    val negSampleDF = Dataflow.input.txt(ss, neg_sample_path, negSampleCols.toArray, "\u0007")
    negSampleDF.persist()
    val fields = negSampleDF.schema.fieldNames
    println("===========NegSample Fields Num: " + fields.length)
    println("===========NegSample Fields: " + fields.mkString(","))
    println("===========NegSample count: " + negSampleDF.count())
    negSampleDF.show(false)
    negSampleDF
  }
}
