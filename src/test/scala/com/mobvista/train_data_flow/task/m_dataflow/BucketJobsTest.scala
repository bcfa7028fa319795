/*
 * Two tests that each drop the job's dev table and clear its output path, seed input through the
 * JobTestSupport helpers, run a bucketing job's main and read the created table back.
 * mRankerBucket checks the bucket count, the day/dayhour partitioning, one row per request_id and
 * the partition folder; uhdiiBucket checks how dmp lines become join-keyed rows.
 */
package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.train_data_flow.JobTestSupport._
import org.apache.spark.sql.catalyst.TableIdentifier
import org.junit.Assert._
import org.junit.Test

class BucketJobsTest {

  // one row a request_id of the hour, into the bucket table partitioned by day and dayhour
  @Test def mRankerBucket(): Unit = {
    hiveTables
    val session = ss
    import session.implicits._
    // Two identical r1 rows go in, so the expected count of 2 shows the job keeps one row per
    // request_id.
    partition("dwh.m_ranker_feature_log", "day='20191219', hour='13'",
      Seq(("r1", "c1", "f1"), ("r1", "c1", "f1"), ("r2", "c2", "f2")).toDF("request_id", "campaign_id", "feature"))
    ss.sql("drop table if exists dev.m_ranker_bucket")
    val out = "oss://data-bucket.example/test/m_ranker_bucket"
    clear(out)
    MRankerBucket.main(Array("2019121913", out))
    val table = ss.sessionState.catalog.getTableMetadata(TableIdentifier("m_ranker_bucket", Some("dev")))
    // bucketSpec is None for an unbucketed table, so Some(2000) fails both then and on any other
    // bucket count.
    assertEquals(Some(2000), table.bucketSpec.map(_.numBuckets))
    assertEquals(Seq("day", "dayhour"), table.partitionColumnNames)
    val rows = ss.sql("select request_id, day, dayhour from dev.m_ranker_bucket").as[(String, String, String)].collect()
    assertEquals(Set(("r1", "20191219", "2019121913"), ("r2", "20191219", "2019121913")), rows.toSet)
    assertEquals(2, rows.length)
    assertTrue(local(out + "/day=20191219/dayhour=2019121913").isDirectory)
  }

  // dmp lines (region, device, history, tags, packages) keyed by lower-case device ^ day; short lines dropped
  @Test def uhdiiBucket(): Unit = {
    hiveTables
    ss.sql("drop table if exists dev.m_uhdii_bucket")
    val input = write(dir("dmp") + "/20191218/part-0", Seq("us\tDevA\this\ttag1\tcom.a", "us\tdevb\this\ttag2\t0",
      "us\tdevc\this\ttag3", "us\tDevA\this\ttag1\tcom.a"))
    val out = "oss://data-bucket.example/test/m_uhdii_bucket"
    clear(out)
    // Passes the folder dir("dmp")/20191218 rather than its part file.
    UhdiiBucket.main(Array("20191219", input.substring(0, input.lastIndexOf('/')), out))
    val session = ss
    import session.implicits._
    val rows = ss.sql("select join_key_A, currentTime, dmp_tag_t, install_pkg, day from dev.m_uhdii_bucket")
      .as[(String, String, String, String, String)].collect()
    // DevA becomes deva^20191218 only once despite two lines, devb's package 0 becomes none, and
    // the four-field devc line is left out.
    assertEquals(Set(("deva^20191218", "20191218", "tag1", "com.a", "20191219"), ("devb^20191218", "20191218", "tag2", "none", "20191219")),
      rows.toSet)
    assertEquals(2, rows.length)
  }
}
