/*
 * Samples lines from one gzip part file on S3 and turns each into a (device_id, date, value)
 * tuple. It writes those tuples to the dmp table of the m_realtime_feature keyspace through the
 * Spark Cassandra connector. run builds the Spark configuration from a YAML map, names
 * CustomConnectionFactory as the connection factory, starts the session, reads, maps through
 * writeDmpFeature, filters and saves.
 */
package com.mobvista.train_data_flow.task.tracking_get_casssandra_feature

import java.util

import com.datastax.spark.connector._
import com.datastax.spark.connector.cql.CassandraConnector
import com.mobvista.dataflow.Dataflow.{initSparkSession, utils}
import org.apache.spark.SparkConf

import scala.util.Try

class TrackingWriteCassandraDmp extends Serializable  {

  protected def run(args: Array[String]): Unit = {
    val dayhour = 20190920
    // Any key absent from this map becomes an empty string through getOrDefault, so a missing
    // setting does not fail at this point.
    val parm = utils.parseConfig("cassandra/cassandraClusterInfo.yaml").asInstanceOf[util.LinkedHashMap[String, String]]
    val sparkConf = new SparkConf()
    sparkConf.set("spark.rdd.compress", "true")
      .set("spark.io.compression.codec", "lz4")
      .set("spark.sql.orc.filterPushdown", "true")
      .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .set("spark.sql.warehouse.dir", "s3://example-emr-bucket/spark-warehouse")
      .set("spark.cassandra.connection.host", parm.getOrDefault("CASSANDRA_HOST_TEST", ""))
      .set("spark.cassandra.connection.port", parm.getOrDefault("CASSANDRA_PORT", ""))
      .set("spark.cassandra.auth.username", parm.getOrDefault("CASSANDRA_USER", ""))
      .set("spark.cassandra.auth.password", parm.getOrDefault("CASSANDRA_PASSWD", ""))
      .set("spark.cassandra.connection.connections_per_executor_max", "600")
      .set("spark.cassandra.connection.factory", "com.mobvista.train_data_flow.task.tracking_get_casssandra_feature.CustomConnectionFactory")
      .set("spark.default.parallelism","20")

    val ss = initSparkSession(sparkConf, "yarn-cluster")

    CassandraConnector(sparkConf)

    val inputPath = s"s3://example-emr-bucket/someuser/m_model_online/m_req_dev_user_his_dmp_tag_install_pkg_v2/${dayhour}/part-00999.gz"

    //读取s3中device_id
    val rdd = ss.sparkContext.textFile(inputPath)

    // Sampling is with replacement at fraction 0.0001, so about one line in ten thousand is kept
    // and a line may appear more than once. The filter drops tuples whose device_id came out
    // empty.
    val getCassandraDF = rdd.sample(true,0.0001).map(row => {
      writeDmpFeature(dayhour,row)
    }).filter(x => !x._1.isEmpty)

    val keyspace = "m_realtime_feature"
    val table = "dmp"
    val columns = SomeColumns("device_id", "date", "value")

    getCassandraDF.saveToCassandra(keyspace, table, columns)
  }

   // Splits on tabs and takes fields 1, 3 and 4, each falling back to an empty string when absent.
   // Example: "x\td1\ty\tt1\tp1" gives ("d1", date, "t1\tp1"), and a four-field line gives the
   // value "t1\t".
   def writeDmpFeature(date:Int,row:String): (String,Int,String) = {
    val list = row.split("\t")
    val device_id = Try(list(1).trim).getOrElse("")
     val dmpTagStr = Try(list(3).trim).getOrElse("")
     val dev_install_pkg = Try(list(4).trim).getOrElse("")
     val value = dmpTagStr + "\t" + dev_install_pkg
    (device_id,date,value)
  }

}

object TrackingWriteCassandraDmp extends Serializable {
  def main(args: Array[String]): Unit = {
    new TrackingWriteCassandraDmp().run(args)
  }
}
