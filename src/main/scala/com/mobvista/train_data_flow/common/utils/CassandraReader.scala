package com.mobvista.train_data_flow.common.utils

import java.util.concurrent.TimeUnit

import com.datastax.spark.connector.cql.CassandraConnector
import org.apache.spark.SparkContext

class CassandraReader(sc: SparkContext) extends Serializable {

  val connector = CassandraConnector(sc)
  /**
   * One session is opened where the reader is first used (on each executor) and is shared by both reads.
   */
  @transient lazy val session = connector.openSession()

  def readDMP(device_id: String, dateTime: String): String = {
    val result = session.executeAsync(
      s"" +
        s"select value from m_realtime_feature.dmp" +
        s" where device_id=? and date=${dateTime} limit 1", device_id)
    // Waits at most five seconds for the reply; a slower query throws TimeoutException rather than
    // returning. A key with no row reads as "".
    val result_set = result.get(5, TimeUnit.SECONDS).one()
    val value = if (result_set == null) "" else result_set.getString("value")
    value
  }

  def readRequest(request_id: String): String = {
    val result = session.executeAsync(
      s"" +
        s"select * from m_realtime_feature.request" +
        s" where request_id=? limit 1", request_id)
    val result_set = result.get(5, TimeUnit.SECONDS).one()
    val value = if (result_set == null) "" else result_set.getString("value")
    value
  }

}
