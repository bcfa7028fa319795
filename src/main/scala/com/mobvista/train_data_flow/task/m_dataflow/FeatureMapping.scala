/*
 * Rewrites a DataFrame's column values from a mapping text file, then lowercases the "language"
 * column. returnFinalDataFrame runs init to load the mapping, rewrites each column found in both
 * the DataFrame and the file with a UDF, and lowercases afterwards, so mapped values end up
 * lowercase too.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, SparkSession, functions}

class FeatureMapping(private[this] val ss: SparkSession,
                     private[this] val df: DataFrame) extends Dataflow {
  var toLowerSet: Set[String] = _
  var feaMappingPath: String = _
  /**
   * Column name to old-to-new value map, null until init runs.
   */
  var feaMap: Map[String, Map[String, String]] = _

  def init(): Unit = {
    toLowerSet = Set("language")
    feaMappingPath = "oss://bucket.example/conf/dp_uhdii/feature_mapping.txt"
    feaMap = getFeaMap(feaMappingPath)
  }

  override def returnFinalDataFrame(): DataFrame = {
    // Must run first, since the fields are null until init sets them.
    init()
    val colNameSet = feaMap.keySet
    val dfCols = df.dtypes.map(_._1).toSet
    val validCol = dfCols.intersect(colNameSet)
    // replace old values by mapped ones in every column that has a mapping
    val feaMapDF = validCol.foldLeft(df) {
      (tempDF, c) => {
        tempDF.withColumn(c, changeFeaUDF(feaMap(c))(functions.col(c)))
      }
    }
    val toLowerDF = toLowerSet.foldLeft(feaMapDF) {
      (tempDF, c) => {
        // The DataFrame must have a language column, or resolving it fails.
        tempDF.withColumn(c, functions.lower(functions.col(c)))
      }
    }
    toLowerDF
  }

  def changeFeaUDF(map: Map[String, String]): UserDefinedFunction = functions.udf((col: String) => {
    // Values without a mapping, including null, pass through unchanged.
    val res = if (map.keySet.contains(col)) {
      map(col)
    } else col
    res
  })

  // each line: "colName=oldValue<TAB>key=newValue"
  def getFeaMap(feaMapPath: String): Map[String, Map[String, String]] = {
    var feaMap = Map[String, Map[String, String]]()
    // The whole file is collected onto the driver.
    val feaMapArr = ss.sparkContext.textFile(feaMapPath).collect()
    feaMapArr.foreach(i => {
      // "lang=EN\tx=en" gives column lang, old EN, new en; the key right of the tab is ignored,
      // lines without a tab or "=" throw, and a repeated old value takes the later line's value.
      val filedLeft = i.split("\t")(0)
      val filedRight = i.split("\t")(1)
      val colName = filedLeft.split("=")(0)
      val valueOld = filedLeft.split("=")(1)
      val valueNew = filedRight.split("=")(1)
      if (feaMap.contains(colName)) {
        val subMap = feaMap(colName) + (valueOld -> valueNew)
        feaMap = feaMap.updated(colName, subMap)
      } else {
        feaMap = feaMap.updated(colName, Map[String,String](valueOld -> valueNew))
      }
    })
    feaMap
  }
}
