package com.mobvista.train_data_flow

import java.io.{File, FileOutputStream, OutputStreamWriter}
import java.util.zip.GZIPOutputStream

import com.mobvista.dataflow.apis.kuduUtils.KuduHandle
import org.apache.kudu.spark.kudu.KuduContext
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.io.Source

/**
  * What the job tests share: the session (a job may stop it; the next call builds a new one with the
  * same settings, those of bin/run-job, from pom.xml), input files on the bucket stand-in or this
  * machine, and the upstream Hive tables.
  */
object JobTestSupport {
  val SEP2 = "\u0002"

  def ss: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  // A fresh local directory for one test's files.
  def dir(name: String): String = {
    val d = new File(s"dirs/$name-${System.nanoTime()}")
    d.mkdirs()
    d.getAbsolutePath
  }

  // Where a bucket path (oss://bucket/path, s3://bucket/path) lives on this machine.
  def local(path: String): File =
    if (path.contains("://")) new File(sys.env("BUCKET_ROOT"), path.substring(path.indexOf("://") + 3)) else new File(path)

  // Removes what an earlier run left at path.
  def clear(path: String): Unit = new scala.reflect.io.Directory(local(path)).deleteRecursively()

  // Writes lines to a file (gzip when the name ends in .gz) and gives back its path.
  def write(path: String, lines: Seq[String]): String = {
    val file = local(path)
    file.getParentFile.mkdirs()
    val out = if (path.endsWith(".gz")) new GZIPOutputStream(new FileOutputStream(file)) else new FileOutputStream(file)
    val writer = new OutputStreamWriter(out, "UTF-8")
    try lines.foreach(l => writer.write(l + "\n")) finally writer.close()
    path
  }

  def read(path: String): Array[String] = ss.sparkContext.textFile(path).collect()

  def rows(df: DataFrame): Map[String, Row] = df.collect().map(r => r.getAs[String]("extra5") -> r).toMap

  // Writes df as ORC and makes it the table's partition spec (e.g. "day='20191219'"), in place of an earlier one.
  def partition(table: String, spec: String, df: DataFrame): Unit = {
    val path = dir(table)
    df.write.mode("overwrite").orc(path)
    ss.sql(s"alter table $table drop if exists partition ($spec)")
    ss.sql(s"alter table $table add partition ($spec) location '$path'")
  }

  // An install log line of 30 tab-separated fields: campaign id in field 8, request id (extra5) in field 28.
  def install(requestId: String, campaignId: String): String =
    (0 until 30).map(i => if (i == 7) campaignId else if (i == 27) requestId else "f" + i).mkString("\t")

  // What body prints.
  def printed(body: => Unit): String = {
    val out = new java.io.ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }

  lazy val hiveTables: Unit = stubs.HiveDdl(ss, Source.fromFile(s"${sys.props("basedir")}/stubs/hive/tables.sql").mkString)

  def kuduClient = new KuduContext(KuduHandle.master, ss.sparkContext).syncClient
}
