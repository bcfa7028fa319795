/*
 * Lists files and parses comma-separated records on Hadoop file systems. getFiles maps the plain
 * files directly under a directory by name, in listing order. getFileContent reads a file and
 * groups each record's day, derived from an epoch-millisecond third field, under the record's
 * first field. Both share one SimpleDateFormat held by the object.
 */
package com.mobvista.train_data_flow.task.m_streaming.utils

import java.text.SimpleDateFormat
import java.io.{BufferedReader, InputStreamReader}
import java.util
import java.util.Date
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.collection.mutable.LinkedHashMap

object HdfsUtil {

  /**
   * The literal 00:00:00 in the pattern sets every formatted time to midnight in the default time
   * zone, so all records from one day give the same string.
   */
  private val sdf: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00")

  def getFiles(path: String): scala.collection.mutable.Map[String, String] = {
    val fileItems = LinkedHashMap[String, String]()
    val fs = FileSystem.newInstance(new Path(path).toUri, new Configuration())
    val files = fs.listStatus(new Path(path))
    var pathStr: String = ""
    for (file <- files) {
      if (file.isFile) {
        pathStr = file.getPath.getName
        // getName never contains a slash, so the key and the value are the same file name.
        fileItems.put(pathStr.split("/")(pathStr.split("/").length - 1), pathStr)
      }
    }
    fs.close()
    fileItems
  }

  def getFileContent(filePath: String): Map[String, util.List[String]] = {
    val map = LinkedHashMap[String, util.List[String]]()
    val fs = FileSystem.get(new Path(filePath).toUri, new Configuration())
    val path = new Path(filePath)
    if (fs.exists(path)) {
      val bufferedReader = new BufferedReader(new InputStreamReader(fs.open(path)))
      var line: String = null
      try {
        line = bufferedReader.readLine()
        while (line != null) {
          val fields = line.split(",")
          val int_id = fields(0)
          // fields(2) must hold epoch milliseconds; a line with fewer than three fields or
          // non-numeric text throws and ends the read.
          val date: Date = new Date(fields(2).toLong)
          val time = sdf.format(date)
          println(line + "(" + time + ")")
          if (!map.keySet.contains(int_id)) {
            map.put(int_id, new util.ArrayList[String]())
          }
          // Repeated days are kept, so each list has one entry per record, in file order.
          map(int_id).add(time)
          line = bufferedReader.readLine()
        }
      } finally bufferedReader.close()
      // Returns an immutable copy; a missing path throws instead of returning an empty map.
      map.toMap
    } else {
      throw new RuntimeException("the file do not exists")
    }
  }

}
