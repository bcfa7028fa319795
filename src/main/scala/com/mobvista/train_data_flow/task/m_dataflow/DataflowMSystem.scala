package com.mobvista.train_data_flow.task.m_dataflow

import com.mobvista.dataflow.Dataflow.output
import com.mobvista.dataflow.Dataflow
import org.apache.commons.cli.CommandLine
import org.apache.spark.sql.{DataFrame, SparkSession}

object DataflowMSystem extends Serializable {
  def main(args: Array[String]): Unit = {
    new DataflowMSystem(args).run()
  }
}

class DataflowMSystem(args: Array[String]) extends Dataflow {

  private val ss: SparkSession = Dataflow.initSparkSession()
  private val FEATURE_SEP = "\u0002"
  private val argsName = Array("date", "ftrl_path", "vta_path", "cpe_path",
    "rank_path", "mooc_path", "is_exit_ins", "install_pathList",
    "crt_md5_path", "third_party_path",
    "output_path", "output_path_advname", "output_path_rtmooc",
    "neg_sample_path",
    "output_path_ac", "output_path_new_tag",
    "ftrl_new_path",
    "output_path_real_clk")
  private val option: CommandLine = Dataflow.initOption(args, argsName)

  private val date: String = option.getOptionValue("date")
  private val date_ymd: String = date.substring(0, 8)
  private val COALESCE = date.length match {
    case 8 => 1000
    case 10 => 600
  }

  private val vcrmPathLst: Array[String] = Array("ftrl_path", "vta_path", "cpe_path",
    "rank_path", "mooc_path").map(x => option.getOptionValue(x))
  private val is_exit_ins: Int = option.getOptionValue("is_exit_ins").toInt
  private val install_pathList: String = option.getOptionValue("install_pathList")
  private val crtPathLst: Array[String] = Array("crt_md5_path",
    "third_party_path").map(x => option.getOptionValue(x))

  private val outputPath: String = option.getOptionValue("output_path")
  private val outputPath_advname: String = option.getOptionValue("output_path_advname")
  private val outputPath_rtmooc: String = option.getOptionValue("output_path_rtmooc")
  private val neg_sample_path: String = option.getOptionValue("neg_sample_path")
  private val outputPath_ac: String = option.getOptionValue("output_path_ac")
  private val outputPath_newPkgTag: String = option.getOptionValue("output_path_new_tag")
  private val ftrl_new_path: String = option.getOptionValue("ftrl_new_path")

  private val outputPath_realClk: String = option.getOptionValue("output_path_real_clk")

  def run(): Unit = {

    val dataflowDF: DataFrame = returnFinalDataFrame()

    //特征转换映射处理逻辑
    val featureMappingDF: DataFrame = new FeatureMapping(ss, dataflowDF).returnFinalDataFrame()
    // 特征转换默认值处理逻辑
    val processDF: DataFrame = new SetDefaultProcess(ss, featureMappingDF).returnFinalDataFrame()

    processDF.persist() //缓存源df

    //生成new_tag数据通路
    val genNewPkgTagData: GenNewPkgTagData = new GenNewPkgTagData(ss, processDF, ftrl_new_path)
    val newPkgTag_DF: DataFrame = genNewPkgTagData.returnFinalDataFrame()
    println("!!!!!!!!! newPkgTag_DF FieldNum: " + newPkgTag_DF.schema.fieldNames.length)
    println("!!!!!!!!! newPkgTag_DF Field: " + newPkgTag_DF.schema.fieldNames.mkString(","))

    //生成real_clk数据通路
    val genRealClkData: GenRealClkData = new GenRealClkData(ss, processDF)
    val realClk_DF: DataFrame = genRealClkData.returnFinalDataFrame()
    val no_realClk_DF: DataFrame = genRealClkData.returnNoRcDataFrame()
    println("!!!!!!!!! realClk_DF FieldNum: " + realClk_DF.schema.fieldNames.length)
    println("!!!!!!!!! realClk_DF Field: " + realClk_DF.schema.fieldNames.mkString(","))
    no_realClk_DF.persist()

    //生成rtmooc 数据通路
    val genRtmoocData: GenRtmoocData = new GenRtmoocData(ss, no_realClk_DF)
    val rtmooc_DF: DataFrame = genRtmoocData.returnFinalDataFrame()
    val no_rtmooc_DF: DataFrame = genRtmoocData.returnNoRtmoocDataFrame()
    println("!!!!!!!!! rtmooc_DF FieldNum: " + rtmooc_DF.schema.fieldNames.length)
    println("!!!!!!!!! rtmooc_DF Field: " + rtmooc_DF.schema.fieldNames.mkString(","))
    no_rtmooc_DF.persist()

    //生成user action数据通路
    val genActionData: GenUserActData = new GenUserActData(ss, no_rtmooc_DF)
    val ac_DF: DataFrame = genActionData.returnFinalDataFrame()
    val no_ac_DF: DataFrame = genActionData.returnNoAcDataFrame()
    no_ac_DF.persist()
    println("!!!!!!!!! AC_DF FieldNum: " + ac_DF.schema.fieldNames.length)
    println("!!!!!!!!! AC_DF Field: " + ac_DF.schema.fieldNames.mkString(","))

    //生成base数据通路
    val baseDF: DataFrame = new GenBaseData(ss, no_ac_DF).returnFinalDataFrame()
    println("!!!!!!!!! baseDF FieldNum: " + baseDF.schema.fieldNames.length)
    println("!!!!!!!!! baseDF Field: " + baseDF.schema.fieldNames.mkString(","))

    //生成advname数据通路
    val advname_DF: DataFrame = new GenAdvnameData(ss, no_ac_DF).returnFinalDataFrame()
    println("!!!!!!!!! advname_DF FieldNum: " + advname_DF.schema.fieldNames.length)
    println("!!!!!!!!! advname_DF Field: " + advname_DF.schema.fieldNames.mkString(","))

    //数据写出处理逻辑
    output.writeDFAsTextGz(realClk_DF, outputPath_realClk, FEATURE_SEP)
    output.writeDFAsTextGz(newPkgTag_DF, outputPath_newPkgTag, FEATURE_SEP)
    output.writeDFAsTextGz(ac_DF, outputPath_ac, FEATURE_SEP)
    output.writeDFAsTextGz(rtmooc_DF, outputPath_rtmooc, FEATURE_SEP)
    output.writeDFAsTextGz(advname_DF, outputPath_advname, FEATURE_SEP)
    output.writeDFAsTextGz(baseDF, outputPath, FEATURE_SEP)
  }

  override def returnFinalDataFrame(): DataFrame = {

    //获取负样本
    val negSampleDF = new GetNegSample(ss, neg_sample_path).returnFinalDataFrame()

    //拼接VCRM特征
    val vcrmDF = new JoinVcrmFea(ss, vcrmPathLst, negSampleDF, date).returnFinalDataFrame()

    //拼接UHDII特征
    val uhdiiDF = new JoinUhdiiFea(ss, date, vcrmDF, is_exit_ins, install_pathList).returnFinalDataFrame()

    //拼接实时流特征处理逻辑
    val realtimeFlowDF = new JoinRealtimeFlow(ss, date, uhdiiDF).returnFinalDataFrame()

    realtimeFlowDF
  }

}
