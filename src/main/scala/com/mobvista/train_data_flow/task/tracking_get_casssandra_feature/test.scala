package com.mobvista.train_data_flow.task.tracking_get_casssandra_feature

object test {
  def main(args: Array[String]): Unit = {
    val reg = "[\\x00-\\x1f\\x7f]".r
    val str = "aaa\u0002"
    println(reg.findFirstIn(str).nonEmpty)
  }
}
