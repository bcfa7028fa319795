package com.mobvista.train_data_flow.task.m_streaming.utils

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

object StreamingFileUtil {

  /**
    * 检查本地或HDFS文件路径或目录是否存在
    *
    * @param filePath 文件路径
    * @return
    */
  def checkFileExist(filePath: String): Boolean = {
    // A qualified path is checked on the file system of its scheme; unqualified paths resolve against
    // the default file system set in the Hadoop configuration on the classpath.
    val fs = FileSystem.get(new Path(filePath).toUri, new Configuration())
    val path = new Path(filePath)
    return fs.exists(path)
  }

}
