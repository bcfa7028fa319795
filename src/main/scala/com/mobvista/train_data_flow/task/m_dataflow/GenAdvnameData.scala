package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.{DataFrame, SparkSession, functions}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

class GenAdvnameData(private[this] val ss: SparkSession,
                     private[this] val processDF: DataFrame) extends Dataflow {
  // keeps only the part before the first "_"
  def get_new_id_flag: UserDefinedFunction = functions.udf((flag_devId: String) => {
    var re: String = "0"
    // Limit -1 keeps empty parts, so "abc_1" gives "abc", "_x" gives "", and a value without "_"
    // is returned whole; a null value gives "0".
    val new_id_flag = Option(flag_devId).getOrElse(re).split("_", -1)(0)
    re = new_id_flag
    re
  })

  override def returnFinalDataFrame(): DataFrame = {

    val new_id_DF =
      processDF.withColumn("new_id_flag", get_new_id_flag(col("new_id_flag")))
    new_id_DF
  }
}
