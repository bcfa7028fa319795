/*
 * Command-line job that reads two text inputs as single-column DataFrames, counts the lines found
 * in only one of them in each direction, and can write those lines out.
 */
package com.mobvista.train_data_flow.task.diff_check

import com.mobvista.train_data_flow.common.utils.SparkApp
import org.apache.spark.sql.DataFrame

object DiffCount {
  case class Line(extra5: String, line: String)

  def saveDFAsText(dataFrame: DataFrame, sep: String, outputPath: String): Unit = {
    dataFrame.rdd.map(_.mkString(sep)).saveAsTextFile(outputPath)
  }

  def main(args: Array[String]): Unit = {
    val Array(inputOld, inputNew) = args.take(2)
    // Output paths are used only when exactly four arguments are given; otherwise both are empty
    // and nothing is saved.
    val Array(outputOld, outputNew) = args.length match {
      case 4 => args.takeRight(2)
      case _ => Array("", "")
    }
    val SS = SparkApp.initSS()
    import SS.sqlContext.implicits._
    val df_old = SS.sparkContext.textFile(inputOld).toDF()
    val df_new = SS.sparkContext.textFile(inputNew).toDF()

    // except returns distinct lines, so duplicated lines are counted once.
    val except_old = df_old.except(df_new)
    val except_new = df_new.except(df_old)

    println("except_old.count -> " + except_old.count)
    println("except_new.count -> " + except_new.count)

    if (!outputOld.isEmpty && !outputNew.isEmpty) {
      saveDFAsText(except_old, "\002", outputOld)
      saveDFAsText(except_new, "\002", outputNew)
    }

  }
}
