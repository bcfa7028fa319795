/*
 * Loads system.properties from the classpath when the object is first used, and returns Kafka
 * connection and batch settings from it as strings or ints.
 */
package com.mobvista.train_data_flow.task.m_streaming.utils

import java.util.Properties

object ConfigUtils {
  /**
   * Set once during object initialization; every getter reads this shared instance, and calling
   * loadConfig again returns a new Properties without replacing it.
   */
  private val config = loadConfig

  def loadConfig(): Properties = {
    val p = new Properties()
    val in = getClass().getClassLoader().getResourceAsStream("system.properties");
    p.load(in)
    in.close()
    p
  }

  def getKafkaHosts(): String = {
    val hosts = config.getProperty("bootstrap.servers")
    hosts
  }

  def getKafkaTopics(): String = {
    val topics = config.getProperty("topics")
    topics
  }

  def getKafkaGroupId(): String = {
    val groupId = config.getProperty("group.id")
    groupId
  }

  def getKafkaSessionTimoutMs(): Int = {
    // If the key is missing or not numeric, toInt throws.
    val kafkaSessionTimoutMs = config.getProperty("session.timeout.ms").toInt
    kafkaSessionTimoutMs
  }

  def getLogBatchMinute(): Int = {
    val logBatchMinute = config.getProperty("batch.duration.minute").toInt
    logBatchMinute
  }

}
