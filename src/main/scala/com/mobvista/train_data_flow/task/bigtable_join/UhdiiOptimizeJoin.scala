/*
 * Inner-joins a daily three-column device file with two days of a bucketed table on device id,
 * with broadcast joins turned off, then prints the physical plan and counts rows to run it. The
 * device side is hash-partitioned into two by devid and sorted within each partition before the
 * join.
 */
package com.mobvista.train_data_flow.task.bigtable_join

import com.mobvista.dataflow.Dataflow
import org.apache.spark.sql.DataFrame

object UhdiiOptimizeJoin {
  /**
   * Created when the object is first used, so the broadcast setting below is in place before main
   * plans the join.
   */
  val ss = Dataflow.initSparkSession()
  // disable broadcast joins so the join runs as a shuffle join
  ss.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
  var yesterday = "20190320"
  var inputPath = "s3://example-bucket/dataplatform/DataWareHouse/data/dwh/dm_interest_tag_orc/2019/03/19/all/part-04999-a67ec23f-598e-4e99-a250-696cb42cbcb4-c000.zlib.orc"
  var inputDaily = "s3://example-bucket/dataplatform/DataWareHouse/offline/generate_train_data/devid_daily/20190319/part-02999-40088742-3363-4214-b0c7-3dbc27b16b7d-c000.zlib.orc"

  def main(args: Array[String]): Unit = {
    import ss.implicits._
    val devidDF = getDevid().repartition(2, $"devid").sortWithinPartitions("devid")
    val dmpDF = getDmp()

    val activeDF = dmpDF.join(devidDF, $"devid" === $"device_id", "inner")
      .select("devid", "region", "system", "device_type", "platform", "tags")

    activeDF.explain()
    activeDF.count()
  }

  def getDevid(): DataFrame = {
    val arr = Array("devid", "region", "system")
    val df = Dataflow.input.txt(ss, inputDaily, arr, "\t")
    df
  }

  def getDmp(): DataFrame = {
    val sql = "select * from generate_train_data.bucket_test where day>='20190320' and day<='20190321'"
    val df = ss.sqlContext.sql(sql)
    df

  }
}
