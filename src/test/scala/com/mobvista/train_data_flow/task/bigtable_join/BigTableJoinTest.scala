package com.mobvista.train_data_flow.task.bigtable_join

import com.mobvista.train_data_flow.JobTestSupport._
import org.junit.Assert._
import org.junit.Test

class BigTableJoinTest {

  // the two keyed text files under the working directory, each repartitioned (no partitioner), then
  // joined; rows are printed on the executors
  @Test def bigTableJoin(): Unit = {
    val base = "src/main/scala/com/mobvista/train_data_flow/task/bigtable_join/"
    write(base + "dmpOut/part-0", Seq("x\tdev1\tdmp1", "y\tdev2\tdmp2", "short"))
    write(base + "baseOut/part-0", Seq("dev1\tb1", "dev3\tb3"))
    val out = printed(BigTableJoin.main(Array()))
    assertEquals(2, "None".r.findAllIn(out).size)
    assertTrue(out.contains("OneToOneDependency"))
  }

  // the dmp and daily ORC of one day are read
  @Test def uhdiiOptimize(): Unit = {
    val session = ss
    import session.implicits._
    Seq(("d1", "phone", "ios", "t1")).toDF("device_id", "device_type", "platform", "tags")
      .write.mode("overwrite").orc("s3://emr-bucket.example/dataplatform/DataWareHouse/data/dwh/dm_interest_tag_orc/2019/03/19/all/part")
    Seq(("d1", "us", "M")).toDF("devid", "region", "system")
      .write.mode("overwrite").orc("s3://emr-bucket.example/dataplatform/DataWareHouse/offline/generate_train_data/devid_daily/20190319/part")
    UhdiiOptimize.main(Array())
    assertEquals(Seq("d1"), UhdiiOptimize.getDmp().select("device_id").as[String].collect().toSeq)
    assertEquals(Seq("d1"), UhdiiOptimize.getDevid().select("devid").as[String].collect().toSeq)
  }

  // the daily devices join the bucketed dmp of two days in a sort-merge join
  @Test def uhdiiOptimizeJoin(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    partition("generate_train_data.bucket_test", "day='20190320'", Seq(("d1", "phone", "ios", "t1"), ("d2", "pad", "ios", "t2"))
      .toDF("device_id", "device_type", "platform", "tags"))
    write(UhdiiOptimizeJoin.inputDaily, Seq("d1\tus\tM", "d3\tus\tDSP"))
    val out = printed(UhdiiOptimizeJoin.main(Array()))
    assertTrue(out.contains("SortMergeJoin"))
    assertEquals(1, UhdiiOptimizeJoin.getDmp().join(UhdiiOptimizeJoin.getDevid(), $"devid" === $"device_id").count())
  }
}
