/*
 * Formats the current time, or a time some days or hours earlier, as yyyyMMdd or yyyyMMddHH in the
 * default time zone. getCurrentDate and getBeforeDate do the work, and the other helpers only fix
 * the unit to day or hour.
 */
package com.mobvista.train_data_flow.task.m_streaming.utils

import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

object StreamingDateUtil {

  /**
    * 获取当前日期, 格式yyyyMMdd 或yyyyMMddHH
    *
    * @return
    */
  def getCurrentDate(dateFormat: String = "day"): String = {
    // Any format other than day or hour throws a MatchError here.
    val dateFmt = new SimpleDateFormat(dateFormat match {
      case "day" => "yyyyMMdd"
      case "hour" => "yyyyMMddHH"
    })
    val currentCalendar = Calendar.getInstance
    val currentDate = dateFmt.format(currentCalendar.getTime)
    currentDate
  }

  /**
    * 获取当前日期, 格式yyyyMMdd
    *
    * @return
    */
  def getCurrentYmd(): String = {
    val currentYMD = getCurrentDate("day")
    currentYMD
  }

  /**
    * 获取当前时间, 格式yyyyMMddHH
    *
    * @return
    */
  def getCurrentYmdh(): String = {
    val currentYMDH = getCurrentDate("hour")
    currentYMDH
  }

  /**
    * 根据传入的日期格式和参数, 获得N天(小时)前的日期, dateFormat=day时格式yyyyMMdd, dateFormat=hour时格式yyyyMMddHH
    *
    * @param dateFormat "day"或"hour"
    * @param interval   间隔的天数或小时数
    * @return
    */
  def getBeforeDate(dateFormat: String, interval: Int): String = {
    val dateFmt = new SimpleDateFormat(dateFormat match {
      case "day" => "yyyyMMdd"
      case "hour" => "yyyyMMddHH"
    })
    val dnow: Date = new Date()
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(dnow)
    // Calendar.add carries across month and year boundaries, and a negative interval moves the
    // time forward.
    dateFormat match {
      case "day" => cal.add(Calendar.DATE, -interval)
      case "hour" => cal.add(Calendar.HOUR_OF_DAY, -interval)
    }
    // In hour mode at hour 01, an interval of 3 gives hour 22 of the previous day, with the date
    // part changed to match.
    val dayhoursBefore = dateFmt.format(cal.getTime())
    dayhoursBefore
  }

  /**
    * 获取N天前的日期, 格式yyyyMMdd
    *
    * @param interval
    * @return
    */
  def getBeforeDay(interval: Int): String = {
    val beforeYmd = getBeforeDate("day", interval)
    beforeYmd
  }

  /**
    * 获取N小时前的日期, 格式yyyyMMddHH
    *
    * @param interval
    * @return
    */
  def getBeforeHour(interval: Int): String = {
    val beforeYmdh = getBeforeDate("hour", interval)
    beforeYmdh
  }

  def main(args: Array[String]): Unit = {
  }

}
