package com.mobvista.dataflow.apis

import java.util.regex.Pattern

import com.mobvista.train_data_flow.common.utils.DateUtils
import com.mobvista.train_data_flow.task.nn_fe.CombineSchema
import org.apache.spark.sql.functions.{col, split}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.yaml.snakeyaml.Yaml

import scala.collection.JavaConverters._

class Utils extends Serializable {

  // A YAML file on the classpath, as a map (a java.util.LinkedHashMap).
  def parseConfig(path: String): java.util.Map[String, Object] = {
    val in = getClass.getClassLoader.getResourceAsStream(path)
    require(in != null, s"config $path is not on the classpath")
    try new Yaml().load[java.util.Map[String, Object]](in) finally in.close()
  }

  // A key that holds a list gives its items; one that holds a single value gives that value.
  def parseConfigArr(parm: java.util.Map[String, Object], key: String): Seq[String] = {
    require(parm.containsKey(key), s"config key $key is missing")
    parm.get(key) match {
      case list: java.util.List[_] => list.asScala.map(String.valueOf).toList
      case value => Seq(String.valueOf(value))
    }
  }

  def transArrayToString(parm: java.util.Map[String, Object], key: String): String =
    parseConfigArr(parm, key).mkString(",")

  // Splits column on the literal sep into names, keeping every other column; missing parts are null.
  def expandColumn(ss: SparkSession, df: DataFrame, column: String, names: Seq[String], sep: String): DataFrame = {
    val parts = split(col(column), Pattern.quote(sep), -1)
    val kept = df.columns.filterNot(names.contains).map(col)
    df.select(kept ++ names.zipWithIndex.map { case (name, i) => parts.getItem(i).as(name) }: _*)
  }

  def selectArr(df: DataFrame, names: Seq[String]): DataFrame = df.select(names.map(col): _*)

  def getStructType(names: Array[String]): StructType = CombineSchema.getStructType(names)

  def parseHex2Long(hex: String): Long = DateUtils.parseHex2Long(hex)

  def getDayBefore(day: String, interval: Int): String = DateUtils.getDaysBefore(day, interval)

  def getDayhourBefore(dayHour: String, interval: Int): String = DateUtils.getHoursBefore(dayHour, interval)
}
