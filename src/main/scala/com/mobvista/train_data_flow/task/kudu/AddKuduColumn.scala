/*
 * Runs one schema maintenance action on a Kudu table, chosen by the command-line arguments: table
 * name, action, column spec and optional range partitions. The action name is matched
 * case-insensitively and routes to adding columns, deleting columns, or dropping each
 * comma-separated range partition through the Dataflow handle. Any other action does nothing, and
 * the session is closed afterwards.
 */
package com.mobvista.train_data_flow.task.kudu

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.SparkSession

object AddKuduColumn {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .appName("KuduManage")
      .config("spark.rdd.compress", "true")
      .config("spark.io.compression.codec", "snappy")
      .config("spark.sql.orc.filterPushdown", "true")
      .config("spark.sql.warehouse.dir", "s3://data-bucket.example/spark-warehouse")
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .enableHiveSupport()
      .getOrCreate()

    val tableName=args(0)
    val action=args(1)
    val cols=args(2)
    // Range partitions are read only when exactly four arguments are given, so the column spec
    // must still be passed for a partition drop.
    var rangePartitions = ""
    if (args.length == 4){
      rangePartitions = args(3)
    }

    if(action.equalsIgnoreCase("addColumns")){
      Dataflow.handle().addKuduColumns(spark,tableName,cols)
    }else if(action.equalsIgnoreCase("deleteColumns")){
      Dataflow.handle().deleteKuduColumns(spark,tableName,cols)
    }else if (action.equalsIgnoreCase("dropRangePartitions")){
      rangePartitions.split(",").foreach(range =>{
        Dataflow.handle().dropKuduRangePartition(spark,tableName,range)
      })
    }

    spark.close()

  }

}
