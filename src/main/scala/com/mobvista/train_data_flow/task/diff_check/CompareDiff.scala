/*
 * Compares two Spark DataFrames: compareDF gives the rows of the first that are absent from the
 * second, printCount prints counts, and showDiff prints sampled differing rows beside the same-key
 * rows of the newer data.
 */
package com.mobvista.train_data_flow.task.diff_check

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

trait CompareDiff {

  def compareDF(dfA: DataFrame, dfB: DataFrame) = {
    // except is a distinct set difference, so identical repeated rows in dfA collapse to one.
    val exceptDF = dfA.except(dfB)
    exceptDF
  }

  def printCount(oldDF: DataFrame, newDF: DataFrame, diffDF: DataFrame): Unit = {
    println("oldDF.count() --> " + oldDF.count())
    println("newDF.count() --> " + newDF.count())
    println("diffDF.count() --> " + diffDF.count())
  }

  def showDiff(keyColumName: String,
               diffDF: DataFrame, newDF: DataFrame): Unit = {
    // At most five differing rows are sampled and then reduced to one per key; the result is
    // cached because it is filtered again for each key.
    val sampleDF = diffDF.limit(5).dropDuplicates(keyColumName).cache
    val sampleKey = sampleDF.select(keyColumName).collect()
    sampleKey.foreach(key => {
      println("-----------------------------")
      println("old:")
      printDF(sampleDF.filter(col(keyColumName) === key.get(0)))
      println("new:")
      printDF(newDF.filter(col(keyColumName) === key.get(0)))
      println("-----------------------------")
    })
  }

  def printDF(dataFrame: DataFrame): Unit = {
    val str: String = dataFrame
      .collect()
      .mkString("\t")
    println(str)
  }
}
