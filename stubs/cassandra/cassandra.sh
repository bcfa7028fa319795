#!/usr/bin/env bash
# Starts (or stops) a real single-node Cassandra 5.0 (Maven Central's org.apache.cassandra:cassandra-all)
# on 127.0.0.1:9042, then creates keyspace m_realtime_feature (schema.cql).
#   stubs/cassandra/cassandra.sh start|stop      data in $CASSANDRA_HOME (default target/cassandra)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home=$(cd "$here/../.." && pwd)
dir=${CASSANDRA_HOME:-$home/target/cassandra}
case "${1:-}" in
  start)
    mkdir -p "$dir"
    [ -s "$dir/classpath.txt" ] || mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt"
    opens="-Djdk.attach.allowAttachSelf=true"
    for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.management.rmi/com.sun.jmx.remote.internal.rmi \
             java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.sql/java.sql java.base/java.lang.ref jdk.unsupported/sun.misc; do
      opens="$opens --add-exports $p=ALL-UNNAMED"
    done
    for p in java.base/java.lang.module java.base/jdk.internal.loader java.base/jdk.internal.ref java.base/jdk.internal.reflect \
             java.base/jdk.internal.math java.base/jdk.internal.module java.base/jdk.internal.util.jar jdk.management/com.sun.management.internal \
             java.base/sun.nio.ch java.base/java.io java.base/java.nio java.base/java.util.concurrent java.base/java.util \
             java.base/java.util.concurrent.atomic java.base/java.lang java.base/java.math java.base/java.lang.reflect java.base/java.net; do
      opens="$opens --add-opens $p=ALL-UNNAMED"
    done
    java -Xms1g -Xmx1g $opens -Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra.storagedir="$dir/data" \
      -Dcassandra-foreground=yes -Dcassandra.jmx.local.port=7199 -Dcassandra.skip_wait_for_gossip_to_settle=0 \
      -cp "$(cat "$dir/classpath.txt")" org.apache.cassandra.service.CassandraDaemon >"$dir/cassandra.log" 2>&1 &
    echo $! >"$dir/cassandra.pid"
    for _ in $(seq 120); do
      grep -q "Starting listening for CQL clients\|Startup complete" "$dir/cassandra.log" && break
      kill -0 "$(cat "$dir/cassandra.pid")" 2>/dev/null || { echo "cassandra died; see $dir/cassandra.log" >&2; exit 1; }
      sleep 1
    done
    [ -f "$home/target/classpath.txt" ] && [ -d "$home/target/test-classes/stubs" ] || (cd "$home" && mvn -q -B -DskipTests test-compile)
    java -cp "$home/target/test-classes:$(cat "$home/target/classpath.txt")" stubs.CassandraDdl "$here/schema.cql"
    echo "cassandra up" ;;
  stop)
    [ -f "$dir/cassandra.pid" ] && { kill "$(cat "$dir/cassandra.pid")" 2>/dev/null || true; rm -f "$dir/cassandra.pid"; }
    echo "cassandra stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
