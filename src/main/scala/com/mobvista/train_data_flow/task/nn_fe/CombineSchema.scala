package com.mobvista.train_data_flow.task.nn_fe

import com.mobvista.train_data_flow.common.utils.SparkApp
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, Row, SQLContext, SparkSession}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import scala.collection.mutable.ListBuffer
import scala.util.Try
import scala.util.control.Breaks._

object CombineSchema {

  val SEP_INNER = "\u0001"
  val SEP_OUTER = "\u0005"
  val SEP_DOT = ","
  val SEP_SEMI = ";"

  /**
    * 增加每一列的特征前缀：field_name
    */
  def addPreColName(sQLContext: SQLContext, dataFrame: DataFrame, arr: Array[String]) : DataFrame = {

    val ivrColSet: Set[String] = arr.map(x => x.split("#")).flatten.toSet

    val mergeColNameDF: DataFrame = ivrColSet.foldLeft(dataFrame)((df, c) => {
      val tempDF: DataFrame = df.withColumn(c + "_temp", mergeColNameUDF(c)(df(c))).drop(c).withColumnRenamed(c + "_temp", c)
      tempDF
    })
    mergeColNameDF
  }

  def mergeColNameUDF(colName: String) = udf((str: String) => {
    val newValue: String = Option(str).getOrElse("").split(SEP_INNER).map(x => if (isNoneOrEmpty(x)) x else colName + "=" + x).mkString(SEP_INNER)
    newValue
  })

  /**
    * 将底层的concat拆解
    * 增加x#x#x类型的组合，并进行组内笛卡尔积操作，同时做最终的BKDRhASH
    */
  def doCombineAndHash(sQLContext: SQLContext, dataFrame: DataFrame, arr: Array[String]) : DataFrame = {
    val singleFeaLst: Array[String] = arr.filter(x => x.split("#").length == 1)
    val combineColLst: Array[String] = arr.filter(x => x.split("#").length >= 2)

    val cartesianProductDF = combineColLst.foldLeft(dataFrame)((df, c) => {
      val colLst: Array[String] = c.split("#")
      val colNameLst = df.selectExpr(colLst: _*).columns.map(col(_))
      val concatNameDF: DataFrame = df.withColumn(c + "_temp", concat_ws(SEP_OUTER, colNameLst: _*))
      val concatValue: DataFrame = concatNameDF.withColumn(c, cartesianProductUDF(col(c + "_temp"))).drop(c + "_temp")
      concatValue
    })

    val filterDF: DataFrame = singleFeaLst.foldLeft(cartesianProductDF)((df, c) => {
      df.withColumn(c, filterSingleFeaNoneUDF(col(c)))
    })

    val bKDRHashDF: DataFrame = arr.foldLeft(filterDF)((df, c) => {
      df.withColumn(c, getBKDRHashUDF(col(c)))
    })
    bKDRHashDF
  }

  def filterSingleFeaNoneUDF = udf((str: String) => str.split(SEP_INNER).filter(x => isNotNoneAndEmpty(x)).mkString(SEP_INNER))

  def cartesianProductUDF = udf((str: String) => {
    val concatList = new ListBuffer[List[String]]()
    breakable {
      for (i<- str.split(SEP_OUTER)) {
        if (isNoneOrEmpty(i)){
          concatList.clear()
          break()
        } else {
          val lstIterm: List[String] = i.split(SEP_INNER).toList.filter(iterm => isNotNoneAndEmpty(iterm))
          concatList += lstIterm
        }
      }
    }
    cartesianProduct(concatList: _*).map(_.mkString(SEP_INNER)).mkString(SEP_OUTER)
  })

  def isNoneOrEmpty(str: String) = str == "none" | str.isEmpty
  def isNotNoneAndEmpty(str: String) = str != "none" && !str.isEmpty

  //笛卡尔积
  def cartesianProduct[T](lst: List[T]*): List[List[T]] = {
    // prepends e to every list of ll
    def pel(e: T, ll: List[List[T]], a: List[List[T]] = Nil): List[List[T]] = {
      ll match {
        case Nil => a.reverse
        case x :: xs => pel(e, xs, (e :: x) :: a)
      }
    }
    lst.toList match {
      case Nil => Nil
      case x :: Nil => List(x)
      case x :: _ => {
        if (x == Nil) Nil
        else
          lst.par.foldRight(List(x))((l, a) => l.flatMap(pel(_, a))).map(_.dropRight(x.size))
      }
    }
  }

  //Bkdr Hash处理
  def getBKDRHashUDF = udf((str: String) => {
    val mark: Array[String] = str.split(SEP_OUTER)
    val newStr: String = mark.map(x => getBKDRHash(x)).mkString(SEP_DOT)
    newStr
  })

  def getBKDRHash(str: String): String = {
    val res = if (isNoneOrEmpty(str)) "" else BKDRHash(str)
    res
  }

  def BKDRHash(str: String): String = {
    //seed 为31 131 1313 13131 131313 etc..
    val seed:Long = 131L
    var hash:Long = 0L
    for (i <- 0 to str.length - 1){
      hash = hash * seed + str.charAt(i)
    }
    asUnsigned(hash).toString
  }

  def asUnsigned(unsignedLong: Long) = (BigInt(unsignedLong >>> 1) << 1) + (unsignedLong & 1)

  /**
    * 获取combineSchema的列名，按行存储在path路径中
    */
  def getIvrLst(sc: SparkContext, path: String) : Array[String] = {
    val ivrLst: Array[String] = sc.textFile(path).filter(x => !x.startsWith("#")).collect
    ivrLst
  }

  /**
    * 处理黑名单单元
    */
  def filterBlackList(sparkSession: SparkSession, dataFrame: DataFrame, blackListPath: String) : Dataset[Row] = {
    import sparkSession.sqlContext.implicits._
    val blackListArr: Array[String] = sparkSession.sparkContext.textFile(blackListPath).collect.filter(x => !x.isEmpty)
    val unitIdStr: String = blackListArr.filter(x => x.contains("unit_id")).mkString
    val advertiserIdStr: String = blackListArr.filter(x => x.contains("advertiser_id")).mkString
    val campaignIdStr: String = blackListArr.filter(x => x.contains("campaign_id")).mkString
    val unitIdLst: Array[String] = unitIdStr.split(" ")(1).split(",")
    val advertiserIdLst: Array[String] = advertiserIdStr.split(" ")(1).split(",")
    val campaignIdLst: Array[String] = campaignIdStr.split(" ")(1).split(",")
    val filterDF: DataFrame = dataFrame.filter(!$"unit_id".isin(unitIdLst: _*) && !$"advertiser_id".isin(advertiserIdLst: _*) && !$"campaign_id".isin(campaignIdLst: _*) )
    filterDF
  }

  def getStructType(arr: Array[String]) : StructType = {
    val schema = new StructType(arr.map(col => StructField(col, StringType, nullable = true)))
    schema
  }

  def getBaseDF(ss: SparkSession, inputpath: String, baseColPath: String) : DataFrame = {
    val baseColArr: Array[String] = ss.sparkContext.textFile(baseColPath).collect.map(x => x.split(" ")(1))
    val baseSchema: StructType = getStructType(baseColArr)
    val baseDF: DataFrame = ss.read.format("csv").schema(baseSchema).option("header", "false").option("delimiter", "\u0002").load(inputpath)
    baseDF
  }

  def main(args: Array[String]): Unit = {

    val ss = SparkApp.initSS()
    val inputpath = "s3://datalake.example/dataplatform/DataWareHouse/offline/generate_train_data/dp_baseline/20181025/2018102523/*"
    val baseColPath = "s3://datalake.example/analyst_a/fe_conf/column_name"
    val ivrColPath = "s3://datalake.example/analyst_a/fe_conf/combine_schema_ivr"
    val blackListPath = "s3://datalake.example/analyst_a/fe_conf/removed_feature.dat"
    val ouputPath = "s3://datalake.example/analyst_b/temp/combineFea/2018102523"

    val ivrColLst: Array[String] = getIvrLst(ss.sparkContext, ivrColPath)
    val baseDF: DataFrame = getBaseDF(ss, inputpath, baseColPath).repartition(1000)
    val blFilterDF: DataFrame = filterBlackList(ss, baseDF, blackListPath)
    val preColNameDF: DataFrame = addPreColName(ss.sqlContext, blFilterDF, ivrColLst)
    val hashDF: DataFrame = doCombineAndHash(ss.sqlContext, preColNameDF, ivrColLst)
    val colNameLst = hashDF.select(ivrColLst.head, ivrColLst.tail: _*).columns.map(col(_))
    val sparceDF: DataFrame = hashDF.withColumn("sparse", concat_ws(SEP_SEMI, colNameLst :_*))

    val otherColDF: DataFrame = sparceDF.withColumn("sparse", getAutoIncreUDF(col("sparse")))
      .withColumn("sample_id", getSample_idUDF(col("extra5"), col("campaign_id")))
      .withColumn("dense", lit(""))
      .withColumn("ts", getTsUDF(col("extra5")))
      .select("sample_id", "sample_id", "sparse", "dense", "label_cvr", "ts")

    val finalRDD: RDD[String] = otherColDF.rdd.map(i => i.mkString("|") + "\t")
    finalRDD.saveAsTextFile(ouputPath)
  }

  def getSample_idUDF = udf((extra5: String, campaign_id: String) => {
    val request = Try(extra5.split("\\|")(0)).getOrElse("0")
    //获取sample_id
    val sample_id = request + "#" + campaign_id
    sample_id
  })

  def getAutoIncreUDF = udf((str: String) => {
    val lst = str.split(SEP_SEMI)
    lst.zipWithIndex.map{
      case (e, i) if isNotNoneAndEmpty(e) => i + "@" + e
      case _ => ""
    }.filter(isNotNoneAndEmpty(_)).mkString(SEP_SEMI)
  })

  def getTsUDF = udf((extra5: String) => {
    //获取日志时间戳
    val ts = try {
      (java.lang.Long.parseLong(extra5.substring(0, 8), 16)).toString
    } catch {
      case e:Exception => "0"
    }
    ts
  })

}
