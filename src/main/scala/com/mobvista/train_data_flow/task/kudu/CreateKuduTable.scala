/*
 * Creates a Kudu table whose name, range key column, hash key columns and column list all come
 * from the bundled create_table.yml config, not from the command line. The object builds a
 * Hive-enabled Spark session and hands it to the class. The class reads the four settings and
 * passes them to the Kudu handle. The session is closed in a finally block, so it is released even
 * when table creation throws.
 */
package com.mobvista.train_data_flow.task.kudu

import com.mobvista.dataflow.apis.Utils
import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import org.apache.spark.sql.SparkSession

class CreateKuduTable(spark: SparkSession) {

  def run(args: Array[String]) {
    val kuduHandle = new KuduHandle(spark)
    val util = new Utils()
    val parm = util.parseConfig("algo_to_kudu/create_table.yml")

    val kuduTableName = util.transArrayToString(parm,"kuduTableName")
    val rangeCol = util.transArrayToString(parm,"rangeKeyColumn")
    val hashCols = util.transArrayToString(parm,"hashKeyColumns")
    val kuduCols = util.transArrayToString(parm,"kuduColumns")

    kuduHandle.createTable(kuduTableName,rangeCol,hashCols,kuduCols)
  }
}

object CreateKuduTable {

  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder()
      .appName("Kudu-CreateTable")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "s3://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val createKuduTable = new CreateKuduTable(spark)

    try {
      createKuduTable.run(args)
    } finally {
      if (null != spark) {
        spark.close()
      }
    }
  }
}
