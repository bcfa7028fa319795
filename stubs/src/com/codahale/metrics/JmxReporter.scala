// Stand-in for metrics 3's com.codahale.metrics.JmxReporter, which the Cassandra driver 3.x starts on
// every connection and Spark 3.5's metrics 4 no longer has: it hands on to metrics 4's
// com.codahale.metrics.jmx.JmxReporter.
package com.codahale.metrics

class JmxReporter(reporter: jmx.JmxReporter) {
  def start(): Unit = reporter.start()

  def stop(): Unit = reporter.stop()
}

object JmxReporter {
  def forRegistry(registry: MetricRegistry): Builder = new Builder(jmx.JmxReporter.forRegistry(registry))

  class Builder(builder: jmx.JmxReporter.Builder) {
    def inDomain(domain: String): Builder = new Builder(builder.inDomain(domain))

    def build(): JmxReporter = new JmxReporter(builder.build())
  }
}
