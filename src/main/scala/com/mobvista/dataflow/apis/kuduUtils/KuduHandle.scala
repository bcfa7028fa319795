/*
 * Wraps one KuduContext and its synchronous client to create day-partitioned string tables, read a
 * day_hour window, upsert rows, and alter columns and range partitions. Each range partition
 * covers one day, [day, next day), built by the private dayBounds pair. The add and drop methods
 * first ask hasRange, so adding a day twice does nothing.
 */
package com.mobvista.dataflow.apis.kuduUtils

import com.mobvista.dataflow.Dataflow
import com.mobvista.train_data_flow.common.utils.DateUtils
import org.apache.kudu.client.{AlterTableOptions, CreateTableOptions, KuduTable, PartialRow}
import org.apache.kudu.spark.kudu.KuduContext
import org.apache.kudu.{Schema, Type}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.JavaConverters._

/**
  * Kudu tables of string columns, range partitioned by day (yyyyMMdd) on their range column.
  */
class KuduHandle(spark: SparkSession) {

  /**
   * Building a handle forces the lazy master, so a missing kudu-base.yml fails here with
   * IllegalArgumentException.
   */
  private val kuduContext = new KuduContext(KuduHandle.master, spark.sparkContext)
  private val client = kuduContext.syncClient

  // The key is the range column and the hash columns; the table starts with today's range.
  def createTable(table: String, rangeCol: String, hashCols: String, cols: String): Unit = {
    val hashKeys = hashCols.split(",").map(_.trim).toList
    // The range column leads the primary key, followed by the hash columns in the given order.
    val keys = rangeCol :: hashKeys
    // Key columns are non-nullable, and cols entries that repeat a key are dropped, so no field
    // appears twice.
    val fields = keys.map(StructField(_, StringType, nullable = false)) ++
      cols.split(",").map(_.trim).filterNot(keys.contains).map(StructField(_, StringType, nullable = true))
    val schema = kuduContext.createSchema(StructType(fields), keys)
    val options = new CreateTableOptions()
      .setRangePartitionColumns(List(rangeCol).asJava)
      .addHashPartitions(hashKeys.asJava, 2)
      .setNumReplicas(1)
    val (lower, upper) = dayBounds(schema, rangeCol, DateUtils.getDaysBefore("", 0))
    options.addRangePartition(lower, upper)
    client.createTable(table, schema, options)
  }

  // Rows whose day_hour lies in [begin, end]; a name@alias entry selects name as alias.
  def read(table: String, begin: String, end: String, cols: Seq[String], withPrimaryKey: Boolean): DataFrame = {
    val keys = if (withPrimaryKey) {
      client.openTable(table).getSchema.getPrimaryKeyColumns.asScala.map(_.getName).toList
    } else Nil
    // Keys come first; a plain entry equal to a key is skipped, but "key@alias" is kept.
    // "campaign_id@cid" selects campaign_id as cid, and "a@b@c" has three parts, so it is read as
    // a column named exactly that.
    val selected = keys.map(col) ++ cols.filterNot(keys.contains).map(c => c.split("@") match {
      case Array(name, alias) => col(name).as(alias)
      case _ => col(c)
    })
    // The bounds are compared as strings and both ends are inclusive: "2019121900" to "2019121923"
    // gives one day.
    spark.read.format("kudu").option("kudu.master", KuduHandle.master).option("kudu.table", table).load()
      .filter(col("day_hour").between(begin, end))
      .select(selected: _*)
  }

  def upsert(table: String, df: DataFrame): Unit = kuduContext.upsertRows(df, table)

  def addRangePartition(table: String, day: String): Unit = {
    val kuduTable = client.openTable(table)
    // A day that is not eight digits never matches, so it always goes to alterTable.
    if (!hasRange(kuduTable, day)) {
      val (lower, upper) = dayBounds(kuduTable, day)
      client.alterTable(table, new AlterTableOptions().addRangePartition(lower, upper))
    }
  }

  // A day with no range partition is left as it is.
  def dropRangePartition(table: String, day: String): Unit = {
    val kuduTable = client.openTable(table)
    // A malformed day also lands in the else branch and is only printed.
    if (hasRange(kuduTable, day)) {
      val (lower, upper) = dayBounds(kuduTable, day)
      client.alterTable(table, new AlterTableOptions().dropRangePartition(lower, upper))
    } else {
      println(s"no range partition $day in $table to drop")
    }
  }

  def addColumns(table: String, cols: Seq[String]): Unit = {
    val options = new AlterTableOptions()
    cols.foreach(c => options.addNullableColumn(c.trim, Type.STRING))
    client.alterTable(table, options)
  }

  def deleteColumns(table: String, cols: Seq[String]): Unit = {
    val options = new AlterTableOptions()
    cols.foreach(c => options.dropColumn(c.trim))
    client.alterTable(table, options)
  }

  private def hasRange(kuduTable: KuduTable, day: String): Boolean =
    // Matches Kudu's formatted range text, e.g. "20191219" <= VALUES < "20191220" for day
    // 20191219.
    day.matches("\\d{8}") && kuduTable.getFormattedRangePartitions(KuduHandle.TIMEOUT_MS).asScala
      .contains(s""""$day" <= VALUES < "${DateUtils.getDaysBefore(day, -1)}"""")

  private def dayBounds(kuduTable: KuduTable, day: String): (PartialRow, PartialRow) = {
    val schema = kuduTable.getSchema
    // Only the first range column is used; its column id is mapped to an index and then to a name.
    val rangeId = kuduTable.getPartitionSchema.getRangeSchema.getColumnIds.get(0)
    dayBounds(schema, schema.getColumnByIndex(schema.getColumnIndex(rangeId)).getName, day)
  }

  // [day, the next day) on the range column
  private def dayBounds(schema: Schema, rangeCol: String, day: String): (PartialRow, PartialRow) = {
    val (lower, upper) = (schema.newPartialRow(), schema.newPartialRow())
    lower.addString(rangeCol, day)
    // One day later: 20181231 gives 20190101.
    upper.addString(rangeCol, DateUtils.getDaysBefore(day, -1))
    (lower, upper)
  }
}

/**
 * TRAIN_TABLE is the default table for Input.kudu and Output's Kudu writes; TIMEOUT_MS bounds the
 * partition listing in hasRange.
 */
object KuduHandle {
  val TRAIN_TABLE = "m_system_train_data"
  private val TIMEOUT_MS = 30000L
  // The Kudu master address: kuduMaster in algo_to_kudu/kudu-base.yml.
  lazy val master: String = Dataflow.utils.transArrayToString(
    Dataflow.utils.parseConfig("algo_to_kudu/kudu-base.yml"), "kuduMaster")
}
