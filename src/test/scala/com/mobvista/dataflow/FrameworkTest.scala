package com.mobvista.dataflow

import com.mobvista.train_data_flow.JobTestSupport._
import org.apache.commons.cli.UnrecognizedOptionException
import org.junit.Assert._
import org.junit.Test

/** The framework's rules that the jobs rest on, where no job reaches them. */
class FrameworkTest {

  // a config missing from the classpath, or a key missing from it, fails at once; one value is a one-item list
  @Test def configErrors(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException], () => Dataflow.utils.parseConfig("m_dataflow/none.yml"))
    assertTrue(e.getMessage.contains("m_dataflow/none.yml"))
    val parm = Dataflow.utils.parseConfig("m_dataflow/JoinCvrLabel.yml")
    assertThrows(classOf[IllegalArgumentException], () => Dataflow.utils.parseConfigArr(parm, "formatLog"))
    assertEquals(Seq(parm.get("formatLogPath")), Dataflow.utils.parseConfigArr(parm, "formatLogPath"))
  }

  // -name value and --name value; an unknown name fails
  @Test def initOption(): Unit = {
    val option = Dataflow.initOption(Array("-date", "2019121913", "--output_path", "out"), Array("date", "output_path", "x"))
    assertEquals(Seq("2019121913", "out", null), Seq("date", "output_path", "x").map(option.getOptionValue))
    assertThrows(classOf[UnrecognizedOptionException], () => Dataflow.initOption(Array("-day", "1"), Array("date")))
  }

  // a literal separator (regex characters too); short rows get nulls, extra fields are dropped, other columns kept
  @Test def expandColumn(): Unit = {
    val session = ss
    import session.implicits._
    val df = Seq(("a|b|c|d", "k1"), ("a", "k2")).toDF("value", "key")
    val rows = Dataflow.utils.expandColumn(ss, df, "value", Seq("x", "y", "z"), "|").collect()
      .map(r => r.getAs[String]("key") -> Seq("value", "x", "y", "z").map(r.getAs[String])).toMap
    assertEquals(Map("k1" -> Seq("a|b|c|d", "a", "b", "c"), "k2" -> Seq("a", "a", null, null)), rows)
  }
}
