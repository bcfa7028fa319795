/*
 * Turns strings into 32-character lowercase hex MD5 digests, as a plain function and as a Spark
 * UDF repeating the same steps.
 */
package com.mobvista.train_data_flow.task.utils

import java.math.BigInteger
import java.security.MessageDigest

import org.apache.spark.sql.functions.udf

object Md5Utils {

  // Hex MD5 digest, zero-padded to 32 characters
  def str32Md5(s: String): String = {
    val md: MessageDigest = MessageDigest.getInstance("MD5")
    // getBytes uses the platform default charset, so non-ASCII input may hash differently across
    // machines.
    val digest: Array[Byte] = md.digest(s.getBytes)
    // Signum 1 reads the digest bytes as non-negative, so no minus sign appears.
    val bigInt: BigInteger = new BigInteger(1, digest)
    val hashedString: String = String.format("%032x", bigInt)
    hashedString
  }

  def str32Md5Udf = {
    udf((s: String) => {
      val md: MessageDigest = MessageDigest.getInstance("MD5")
      val digest: Array[Byte] = md.digest(s.getBytes)
      val bigInt: BigInteger = new BigInteger(1, digest)
      val hashedString: String = String.format("%032x", bigInt)
      hashedString
    })
  }
}
