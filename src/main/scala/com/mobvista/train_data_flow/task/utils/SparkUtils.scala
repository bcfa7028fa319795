/*
 * Reads one section of a Typesafe Config into a flat mutable string map, either from a file on
 * disk or from a classpath resource.
 */
package com.mobvista.train_data_flow.task.utils

import java.io.File

import com.typesafe.config.ConfigFactory

import scala.collection.mutable

object SparkUtils {

  def parseConfigureNewFile(confName: String, confKey: String): mutable.Map[String, String] = {
    var res = scala.collection.mutable.Map[String, String]()
    val conf = ConfigFactory.parseFile(new File(confName))
    println(conf)
    // getConfig throws if confKey is missing or is not an object.
    val item = conf.getConfig(confKey)
    import scala.collection.JavaConverters._
    val entry = item.entrySet()
    for (t <- entry.asScala) {
      // entrySet returns only leaf paths, so nested "a { b = 1 }" becomes key "a.b" with value
      // "1".
      res(t.getKey) = t.getValue.unwrapped().toString
    }
    res
  }

  def parseConfigureLoadFile(confName: String, confKey: String): mutable.Map[String, String] = {
    var res = scala.collection.mutable.Map[String, String]()
    // Unlike parseFile, load finds confName on the classpath and resolves it with system
    // properties and reference defaults.
    val conf = ConfigFactory.load(confName)
    val item = conf.getConfig(confKey)
    import scala.collection.JavaConverters._
    val entry = item.entrySet()
    for (t <- entry.asScala) {
      res(t.getKey) = t.getValue.unwrapped().toString
    }
    println(confName+" => ")
    res
  }

}
