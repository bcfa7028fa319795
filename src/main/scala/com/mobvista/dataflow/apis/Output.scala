package com.mobvista.dataflow.apis

import com.mobvista.dataflow.Dataflow.BucketParm
import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import com.mobvista.train_data_flow.common.utils.SparkOps
import org.apache.spark.sql.functions.{coalesce, col, concat_ws, lit}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}

object Output {

  val APPEND: SaveMode = SaveMode.Append

  // One line a row, the fields joined by sep; a null field is written empty so the others keep their place.
  private def lines(df: DataFrame, sep: String): DataFrame =
    df.select(concat_ws(sep, df.columns.map(c => coalesce(col(c).cast("string"), lit(""))): _*))

  def saveDFAsTxt(df: DataFrame, path: String, sep: String): Unit =
    lines(df, sep).write.mode(SaveMode.Overwrite).text(path)

  def saveDFAsTxtGz(df: DataFrame, path: String, sep: String): Unit =
    lines(df, sep).write.mode(SaveMode.Overwrite).option("compression", "gzip").text(path)

  def writeDFAsTextGz(df: DataFrame, path: String, sep: String): Unit = saveDFAsTxtGz(df, path, sep)

  def saveDFAsORC(df: DataFrame, path: String): Unit = SparkOps.saveDFAsOrc(df, path)

  def saveDFAsOrcOnHive(ss: SparkSession, df: DataFrame, path: String, table: String, partition: String): DataFrame =
    SparkOps.saveDFAsOrc(ss.sqlContext, df, path, table, partition)

  def saveDFAsTextOnHive(ss: SparkSession, df: DataFrame, sep: String, path: String, table: String,
                         partition: String): DataFrame =
    SparkOps.saveRDDasTextOnHiveWithPartition(ss, lines(df, sep).rdd.map(_.getString(0)), path, table, partition)

  def saveAsBucketTable(parm: BucketParm): Unit =
    parm.df.coalesce(parm.coalesceNum).write.mode(parm.mode).format("orc")
      .partitionBy(parm.partitionCols: _*)
      .bucketBy(parm.bucketNum, parm.bucketCol)
      .option("path", parm.path)
      .saveAsTable(parm.table)

  // Upsert: the columns of df overwrite, the table's other columns keep their stored values.
  def saveDFToKudu(ss: SparkSession, table: String, df: DataFrame): Unit = new KuduHandle(ss).upsert(table, df)

  def saveDFToKudu(ss: SparkSession, df: DataFrame): Unit = saveDFToKudu(ss, KuduHandle.TRAIN_TABLE, df)

  // The day's range partition is added first, then the rows are upserted.
  def saveHourlyDataToKudu(ss: SparkSession, df: DataFrame, date: String): Unit = {
    val kudu = new KuduHandle(ss)
    kudu.addRangePartition(KuduHandle.TRAIN_TABLE, date)
    kudu.upsert(KuduHandle.TRAIN_TABLE, df)
  }
}
