/*
 * Reads Kudu data between two command-line bounds, restricted to the columns listed under
 * "fmOutputColumns" in column_name_lr.yml, and saves the result as text at the given output path.
 */
package com.mobvista.train_data_flow.task.kudu_data_for_fm

import com.mobvista.dataflow.Dataflow.{input, output}
import com.mobvista.dataflow.apis.Utils
import org.apache.spark.sql.SparkSession

/**
  * @package: com.mobvista.train_data_flow.task.kudu_data_for_fm
  * @description: 生成fm线下训练数据
  */
object KuduDataForFM {
  def main(args: Array[String]): Unit = {

    val spark = SparkSession
      .builder()
      .appName("Test")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "oss://mob-emr-test/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()
    // Arguments are positional: args(0) and args(1) are the begin and end bounds passed to
    // input.kudu, and args(2) is the output path, so fewer than three arguments throws
    // ArrayIndexOutOfBoundsException.
    val begin = args(0)
    val end = args(1)
    val output_path: String = args(2)
    val utils: Utils = new Utils()
    val fmParm: java.util.Map[String, Object] = utils.parseConfig("column_name_lr.yml")
    val fmCols = utils.parseConfigArr(fmParm, "fmOutputColumns")
    val kuduDF = input.kudu(spark, begin, end, fmCols, false)

    output.saveDFAsTxtGz(kuduDF, output_path, "\002")

  }

}
