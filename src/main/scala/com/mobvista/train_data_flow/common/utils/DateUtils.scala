/*
 * Converts compact date strings in yyyyMMdd and yyyyMMddHH form, and turns epoch times into such
 * strings. The shifting methods parse the string into a Calendar, add a signed hour or day count,
 * and format the result back, so an empty input means the current moment. Epoch conversions always
 * render in Asia/Shanghai, while the Calendar-based methods use the JVM's default zone. Each call
 * builds its own formatter, so no formatter state is shared between threads. SplitDayhour slices a
 * ten-character yyyyMMddHH string into its fields.
 */
package com.mobvista.train_data_flow.common.utils

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, ZoneId, ZonedDateTime}
import java.util.{Calendar, Date}

import scala.collection.mutable.ArrayBuffer

object DateUtils {
  // Sunday is 0, Saturday is 6
  def dayOfWeek(dateStr: String): Int = {
    val sdf = new SimpleDateFormat("yyyyMMdd")
    val date = sdf.parse(dateStr)
    val cal = Calendar.getInstance()
    cal.setTime(date)
    val w = cal.get(Calendar.DAY_OF_WEEK) - 1
    w
  }

  def getHoursBefore(dayHour: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMddHH")
    var dnow: Date = new Date
    // An empty string keeps the current time; text that cannot be parsed throws ParseException.
    if (dayHour != "") dnow = dateFormat.parse(dayHour)
    val cal = Calendar.getInstance
    cal.setTime(dnow)
    // Calendar carries across day, month and year boundaries: 2019090101 minus 3 hours gives
    // 2019083122.
    cal.add(Calendar.HOUR_OF_DAY, -interval)
    val dayhoursBefore = dateFormat.format(cal.getTime)
    dayhoursBefore
  }

  def getHoursAfter(dayHour: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMddHH")
    var dnow: Date = new Date
    if (dayHour != "") dnow = dateFormat.parse(dayHour)
    val cal = Calendar.getInstance
    cal.setTime(dnow)
    cal.add(Calendar.HOUR_OF_DAY, interval)
    val dayhoursBefore = dateFormat.format(cal.getTime)
    dayhoursBefore
  }

  def getDaysBefore(day: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMdd")
    var dnow: Date = new Date
    if (day != "") dnow = dateFormat.parse(day)
    val cal = Calendar.getInstance
    cal.setTime(dnow)
    // A negative interval moves forward instead; getDaysBefore("20190301", 1) gives "20190228".
    cal.add(Calendar.DATE, -interval)
    val daysBefore = dateFormat.format(cal.getTime)
    daysBefore
  }

  def parseLongTime2DateYMD(timeInt: Long): String = {
    val instant = Instant.ofEpochMilli(timeInt)
    // The zone is fixed so the output does not depend on the default zone of whichever machine
    // runs it.
    val zonedDateTimeIst = ZonedDateTime.ofInstant(instant, ZoneId.of("Asia/Shanghai"))
    val format = DateTimeFormatter.ofPattern("yyyyMMdd").format(zonedDateTimeIst)
    format
  }

  def parseLongTime2DateYMDH(timeInt: Long): String = {
    val instant = Instant.ofEpochMilli(timeInt)
    val zonedDateTimeIst = ZonedDateTime.ofInstant(instant, ZoneId.of("Asia/Shanghai"))
    val format = DateTimeFormatter.ofPattern("yyyyMMddHH").format(zonedDateTimeIst)
    format
  }

  // hex epoch seconds to epoch milliseconds
  def parseHex2Long(hex: String): Long = {
    // parseLong with radix 16 throws NumberFormatException on non-hex text; the factor 1000 turns
    // seconds into milliseconds.
    val reqTime = java.lang.Long.parseLong(hex, 16) * 1000
    reqTime
  }

  def getBeforeDayList(currDay: String, interval: Int): Array[String] = {
    val dayList = new ArrayBuffer[String]()
    // Starts at 1, so currDay itself is excluded and the nearest day comes first: ("20190903", 3)
    // gives 20190902, 20190901, 20190831; an interval of 0 or less gives an empty array.
    for (i <- 1 to interval) {
      val beforeDayHour = getDaysBefore(currDay, i)
      dayList += beforeDayHour
    }
    dayList.toArray
  }

  def getDateDurationDay(startdate: String, enddate: String): Long = {
    val formatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    val startDate = LocalDate.parse(startdate, formatter)

    val endDate = LocalDate.parse(enddate, formatter)

    // The result is end minus start, negative if enddate is earlier; "20190830" to "20190902"
    // gives 3.
    val durationDay: Long = endDate.toEpochDay() - startDate.toEpochDay()
    durationDay
  }

  def changeDayhour(dayHour: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyyMMddHH")
    var dnow: Date = new Date
    if (dayHour != "") dnow = dateFormat.parse(dayHour)
    val cal = Calendar.getInstance
    cal.setTime(dnow)
    // A positive interval goes back in time, the same arithmetic as getHoursBefore.
    cal.add(Calendar.HOUR_OF_DAY, -interval)
    val dayhoursBefore = dateFormat.format(cal.getTime)
    dayhoursBefore
  }

  def main(args: Array[String]): Unit = {
    println(parseHex2Long("5c821f1a"))
  }

}

case class SplitDayhour(dayhour: String) {
  // The length is the only thing checked; the fields are fixed-position substrings, so 2019090213
  // gives year 2019, mounth 09, day 02, hour 13.
  require(dayhour.length == 10, "dayhour must like 2019090200")
  val year = dayhour.substring(0, 4)
  val mounth = dayhour.substring(4, 6)
  val day = dayhour.substring(6, 8)
  val hour = dayhour.substring(8, 10)
}
