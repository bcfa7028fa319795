// Stand-in for YARN's application master, which ends the driver when the job's main returns: runs
// SparkSubmit's main with the same arguments, then exits 0, or prints the error and exits 1 when it
// throws (the Cassandra driver's non-daemon threads would otherwise keep the JVM alive).
package stubs

import org.apache.spark.deploy.SparkSubmit

object SubmitAndExit {
  def main(args: Array[String]): Unit = {
    val status = try { SparkSubmit.main(args); 0 } catch { case e: Throwable => e.printStackTrace(); 1 }
    System.exit(status)
  }
}
