package com.mobvista.train_data_flow.task.diff_check

import com.mobvista.train_data_flow.JobTestSupport._
import org.junit.Assert._
import org.junit.Test

class DiffCheckTest {

  // lines only in the old input and only in the new one, counted once each, and written when asked
  @Test def diffCount(): Unit = {
    val d = dir("diffCount")
    val old = write(d + "/old", Seq("a", "b", "b", "c"))
    val neu = write(d + "/new", Seq("a", "c", "d", "e"))
    val out = printed(DiffCount.main(Array(old, neu, d + "/outOld", d + "/outNew")))
    assertTrue(out.contains("except_old.count -> 1") && out.contains("except_new.count -> 2"))
    assertEquals(Seq("b"), read(d + "/outOld").toSeq)
    assertEquals(Set("d", "e"), read(d + "/outNew").toSet)
    assertFalse(printed(DiffCount.main(Array(old, neu))).contains("outOld"))
  }

  // base rows whose key is missing from exp, or whose values differ
  @Test def valyriaValidate(): Unit = {
    val d = dir("valyria")
    def line(extra5: String, platform: String) =
      (Seq("0", "0", "1", extra5, "u1", "c1", platform) ++ Seq.fill(13)("x")).mkString(SEP2)
    val base = write(d + "/base", Seq(line("e1", "ios"), line("e2", "ios"), line("e3", "ios")))
    val exp = write(d + "/exp", Seq(line("e1", "ios"), line("e2", "android")))
    val out = printed(ValyriaValidate.main(Array("exp", base, exp, "algo_to_kudu/insertKudu.yml", "valyriaOutputColumns")))
    assertTrue(out.contains("diff num: 2"))
    assertTrue(out.contains("key not exists num: 1"))
    assertTrue(out.contains("ios" + SEP2) && out.contains("///////android"))
  }

  // the rows of the sample keys, old and new, side by side
  @Test def compareDiff(): Unit = {
    val session = ss
    import session.implicits._
    val compare = new CompareDiff {}
    val oldDF = Seq(("k1", "1"), ("k2", "2"), ("k3", "3")).toDF("key", "v")
    val newDF = Seq(("k1", "1"), ("k2", "9")).toDF("key", "v")
    val diff = compare.compareDF(oldDF, newDF)
    assertEquals(Set("k2", "k3"), diff.select("key").as[String].collect().toSet)
    val out = printed(compare.showDiff("key", diff, newDF))
    assertTrue(out.contains("old:\n[k2,2]\nnew:\n[k2,9]\n"))
    assertTrue(out.contains("old:\n[k3,3]\nnew:\n\n"))
  }
}
