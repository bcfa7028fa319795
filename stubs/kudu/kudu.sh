#!/usr/bin/env bash
# Starts (or stops) a real single-master, single-tablet-server Kudu on 127.0.0.1:7051, from Maven
# Central's org.apache.kudu:kudu-binary:1.17.1 (linux-x86_64 only: none is served for Arm).
#   stubs/kudu/kudu.sh start|stop      data in $KUDU_HOME (default target/kudu)
set -euo pipefail
home=$(cd "$(dirname "$0")/../.." && pwd)
dir=${KUDU_HOME:-$home/target/kudu}
version=1.17.1
case "${1:-}" in
  start)
    mkdir -p "$dir"
    if [ ! -x "$dir/kudu-binary-$version-linux-x86_64/bin/kudu-master" ]; then
      jar=$HOME/.m2/repository/org/apache/kudu/kudu-binary/$version/kudu-binary-$version-linux-x86_64.jar
      [ -f "$jar" ] || mvn -q -B dependency:get -Dartifact=org.apache.kudu:kudu-binary:$version:jar:linux-x86_64
      (cd "$dir" && jar xf "$jar" && chmod +x kudu-binary-$version-linux-x86_64/bin/*)
    fi
    bin=$dir/kudu-binary-$version-linux-x86_64
    export LD_LIBRARY_PATH=$bin/lib SASL_PATH=$bin/lib/sasl2
    flags="--unlock_unsafe_flags --unlock_experimental_flags --use_hybrid_clock=false --logtostderr"
    "$bin/bin/kudu-master" $flags --fs_wal_dir="$dir/master" --rpc_bind_addresses=127.0.0.1:7051 \
      --webserver_enabled=false >"$dir/master.log" 2>&1 &
    echo $! >"$dir/master.pid"
    "$bin/bin/kudu-tserver" $flags --fs_wal_dir="$dir/tserver" --rpc_bind_addresses=127.0.0.1:7050 \
      --tserver_master_addrs=127.0.0.1:7051 --webserver_enabled=false >"$dir/tserver.log" 2>&1 &
    echo $! >"$dir/tserver.pid"
    for _ in $(seq 60); do
      "$bin/bin/kudu" tserver list 127.0.0.1:7051 2>/dev/null | grep -q 127.0.0.1:7050 && { echo "kudu up"; exit 0; }
      sleep 1
    done
    echo "kudu did not start; see $dir/*.log" >&2; exit 1 ;;
  stop)
    for p in tserver master; do
      [ -f "$dir/$p.pid" ] && { kill "$(cat "$dir/$p.pid")" 2>/dev/null || true; rm -f "$dir/$p.pid"; }
    done; echo "kudu stopped" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
