// Stand-in for the Hive CLI: runs the ;-separated statements of SQL files (stubs/hive/tables.sql)
// on the embedded metastore, through Spark SQL.
package stubs

import org.apache.spark.sql.SparkSession

import scala.io.Source

object HiveDdl {
  def main(args: Array[String]): Unit = {
    val ss = SparkSession.builder().enableHiveSupport().getOrCreate()
    args.foreach(file => apply(ss, Source.fromFile(file).mkString))
  }

  def apply(ss: SparkSession, sql: String): Unit = statements(sql).foreach(ss.sql)

  // The ;-separated statements of a script, its -- comment lines left out.
  def statements(script: String): Seq[String] =
    script.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty)
}
