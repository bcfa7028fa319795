// Stand-in for cqlsh: runs the ;-separated statements of CQL files (stubs/cassandra/schema.cql)
// on the local Cassandra at 127.0.0.1:9042, through the driver the jobs use.
package stubs

import com.datastax.driver.core.Cluster

import scala.io.Source

object CassandraDdl {
  def main(args: Array[String]): Unit = {
    val cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(9042).build()
    val session = cluster.connect()
    try {
      args.flatMap(file => HiveDdl.statements(Source.fromFile(file).mkString)).foreach(session.execute)
    } finally cluster.close()
  }
}
