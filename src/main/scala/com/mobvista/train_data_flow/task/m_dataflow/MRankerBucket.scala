/*
 * Copies one hour of ranker feature logs into a table bucketed on request_id and partitioned by
 * day and dayhour; the object runs the job and the class supplies the rows.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow
import com.mobvista.dataflow.Dataflow.{BucketParm, output, _}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

object MRankerBucket extends Serializable {
  def main(args: Array[String]): Unit = {
    val ss = initSparkSession()

    val date = args(0)
    val outputPath = args(1)
    // Rows with a repeated request_id are dropped; the first eight characters of date fill day,
    // and the full value fills dayhour.
    val rankerDF = new MRankerBucket(ss, date).returnFinalDataFrame().dropDuplicates("request_id")
      .withColumn("day", lit(date.substring(0, 8)))
      .withColumn("dayhour", lit(date))

    val bucketParm = new BucketParm(rankerDF, "dev.m_ranker_bucket", outputPath, 2000, 2000, "request_id", output.APPEND, Seq("day", "dayhour"))
    output.saveAsBucketTable(bucketParm)

  }

}

class MRankerBucket extends Dataflow {
  var ss: SparkSession = _
  var date: String = _

  def this(ss: SparkSession, date: String) {
    this()
    this.ss = ss
    this.date = date
  }

  override def returnFinalDataFrame(): DataFrame = {
    // date is appended unquoted to the query, so it must equal concat(day,hour) exactly.
    val rankerSql = "select * from dwh.m_ranker_feature_log where concat(day,hour) = " + date
    val rankerDF = ss.sqlContext.sql(rankerSql)
    rankerDF
  }
}
