/*
 * Supplies the Spark Cassandra connector with a driver Cluster that takes its hosts, port and auth
 * from the connector's configuration and fixes pooling, timeouts, retry, compression and routing
 * itself. createCluster is what the connector calls. It delegates to clusterBuilder and builds the
 * result, so every cluster made through this factory gets these settings.
 */
package com.mobvista.train_data_flow.task.tracking_get_casssandra_feature

import com.datastax.driver.core._
import com.datastax.driver.core.policies.{ConstantReconnectionPolicy, DowngradingConsistencyRetryPolicy, RoundRobinPolicy, TokenAwarePolicy}
import com.datastax.spark.connector.cql.{CassandraConnectionFactory, CassandraConnectorConf}

object CustomConnectionFactory extends CassandraConnectionFactory {
  //override 生成 Cluster对象逻辑 使用自定义连接池
  protected def clusterBuilder(conf: CassandraConnectorConf): Cluster.Builder = {
    val builder = Cluster.builder()
    //设置连接池
    val poolingOpts = new PoolingOptions

    // Local and remote hosts get the same limits. Each host keeps 20 core connections and may grow
    // to 600, and each connection carries up to 600 in-flight requests.
    poolingOpts.setMaxRequestsPerConnection(HostDistance.LOCAL,600)
    poolingOpts.setMaxRequestsPerConnection(HostDistance.REMOTE,600)
    poolingOpts.setMaxConnectionsPerHost(HostDistance.LOCAL, 600)
    poolingOpts.setMaxConnectionsPerHost(HostDistance.REMOTE, 600)

    poolingOpts.setIdleTimeoutSeconds(600)
    poolingOpts.setCoreConnectionsPerHost(HostDistance.LOCAL,20)
    poolingOpts.setCoreConnectionsPerHost(HostDistance.REMOTE,20)
    poolingOpts.setHeartbeatIntervalSeconds(60)
    poolingOpts.setPoolTimeoutMillis(60000)

    // The connect timeout is 600000 ms (ten minutes) and the read timeout is 20000 ms.
    // Reconnection retries every 100 ms. Token-aware routing sends a statement to a replica when
    // its routing key is known and otherwise falls back to round robin.
    builder.addContactPoints(conf.hosts.toSeq.toArray: _*)
      .withPort(conf.port)
      .withPoolingOptions(poolingOpts)
      .withRetryPolicy(DowngradingConsistencyRetryPolicy.INSTANCE)
      .withReconnectionPolicy(new ConstantReconnectionPolicy(100L))
      .withSocketOptions(new SocketOptions()
        .setTcpNoDelay(true)
        .setConnectTimeoutMillis(600000)
        .setReadTimeoutMillis(20000))
      .withAuthProvider(conf.authConf.authProvider)
      .withCompression(ProtocolOptions.Compression.LZ4)
      .withQueryOptions(new QueryOptions().setConsistencyLevel(ConsistencyLevel.LOCAL_ONE))
      .withLoadBalancingPolicy(new TokenAwarePolicy(new RoundRobinPolicy()))
  }

  /** Creates a Cluster instance. */
  override def createCluster(conf: CassandraConnectorConf): Cluster = {
    clusterBuilder(conf)
      .build()
  }
}
