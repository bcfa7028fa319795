/*
 * Keys two local tab-separated text sets by device id (the dmp side from its second column, the
 * base side from its first, keeping the whole line as value), spreads each over two partitions,
 * inner-joins them, and prints partitioners, dependencies and rows to show how the join shuffles.
 */
package com.mobvista.train_data_flow.task.bigtable_join

import com.mobvista.dataflow.Dataflow
import org.apache.spark.rdd.RDD

object BigTableJoin {
  def main(args: Array[String]): Unit = {
    val ss = Dataflow.initSparkSession("local[4]")
    import ss.implicits._
    val dmpPath = "src/main/scala/com/mobvista/train_data_flow/task/bigtable_join/dmp"
    val dmpOutput = "src/main/scala/com/mobvista/train_data_flow/task/bigtable_join/dmpOut"
    val basePath = "src/main/scala/com/mobvista/train_data_flow/task/bigtable_join/baseOut"

    val repartitionRdd = ss.sparkContext.textFile(dmpOutput).map(r => {
      val lst = r.split("\t")
      // lift gives None for a line with too few columns, so all such lines share the key "none"
      // and match each other in the join.
      val devid = lst.lift(1).getOrElse("none")
      val value = lst.lift(0).getOrElse("none")
      (devid, r)
    }).repartition(2)

    // repartition shuffles round-robin and sets no partitioner, so this prints None and the join
    // must hash-shuffle both sides again.
    println(repartitionRdd.partitioner)
    println(repartitionRdd.dependencies)

    val baseRdd = ss.sparkContext.textFile(basePath).map(r => {
      val lst = r.split("\t")
      val devid = lst.lift(0).getOrElse("none")
      val value = lst.lift(1).getOrElse("none")
      (devid, r)
    }).repartition(2)

    println(baseRdd.partitioner)
    println(baseRdd.dependencies)

    val coGroupRDD = repartitionRdd.join(baseRdd)
    repartitionRdd.foreach(x => println(x))
    println()

    baseRdd.foreach(x => println(x))
    println()

    coGroupRDD.foreachPartition(it => {
      println(it)
    })
    println(coGroupRDD.partitions)
    println(coGroupRDD.partitioner)
    println(coGroupRDD.dependencies)
  }

  def printPartitions(rdd: RDD[(String, String)]): Unit = {
    println("partitions --> " + rdd.partitions.length)
    println("paritioner --> " + rdd.partitioner)
  }
}
