-- Stand-in for the production Hive warehouse: the upstream tables that the jobs read or ALTER,
-- with the columns and partitions that their SQL uses. Applied to the embedded metastore with
--   bin/run-job stubs.HiveDdl "$PWD/stubs/hive/tables.sql"   (from the project root)
-- Tables that a job creates itself (saveAsTable: dev.m_ranker_bucket, dev.m_uhdii_bucket) are not here.
CREATE DATABASE IF NOT EXISTS generate_train_data_oss;
CREATE DATABASE IF NOT EXISTS generate_train_data;
CREATE DATABASE IF NOT EXISTS dwh;
CREATE DATABASE IF NOT EXISTS dev;
CREATE DATABASE IF NOT EXISTS adn_dsp;

-- written by TrackingGetCassandraDmpAndRequest (ORC), read by FormatLog
CREATE TABLE IF NOT EXISTS generate_train_data_oss.get_cassandra_feature (
  tracking STRING, dmp STRING, request STRING, logtype STRING)
PARTITIONED BY (day STRING, dayhour STRING) STORED AS ORC;

-- written by TrackingGetCassandra (text, fields joined by \u0005), one table a log type
CREATE TABLE IF NOT EXISTS generate_train_data.impression (
  tracking STRING, dmp STRING, request STRING)
PARTITIONED BY (day STRING, dayhour STRING)
ROW FORMAT DELIMITED FIELDS TERMINATED BY '\005' STORED AS TEXTFILE;

-- read by MRankerBucket
CREATE TABLE IF NOT EXISTS dwh.m_ranker_feature_log (
  request_id STRING, campaign_id STRING, feature STRING)
PARTITIONED BY (day STRING, hour STRING) STORED AS ORC;

-- read by RecentActiveDevid
CREATE TABLE IF NOT EXISTS dwh.ods_adn_trackingnew_request (
  platform STRING, idfa STRING, gaid STRING, imei STRING, dev_id STRING, ext_sysId STRING,
  strategy STRING, re STRING)
PARTITIONED BY (yyyy STRING, mm STRING, dd STRING) STORED AS ORC;

CREATE TABLE IF NOT EXISTS adn_dsp.log_adn_dsp_request_orc_hour (
  googleadid STRING, rg STRING)
PARTITIONED BY (yr STRING, mt STRING, dt STRING) STORED AS ORC;

-- written by RecentActiveDevid, read by RecentActiveDmp
CREATE TABLE IF NOT EXISTS generate_train_data.devid_daily (
  devid STRING, region STRING, system STRING)
PARTITIONED BY (day STRING) STORED AS ORC;

-- read by RecentActiveDmp
CREATE TABLE IF NOT EXISTS dev.dm_interest_tag_orc (
  device_id STRING, device_type STRING, platform STRING, tags STRING)
PARTITIONED BY (year STRING, month STRING, day STRING, business STRING) STORED AS ORC;

-- written by RecentActiveDmp and NewRecentActiveDmp
CREATE TABLE IF NOT EXISTS dev.recent_active_dmp (
  devid STRING, region STRING, system STRING, device_type STRING, platform STRING, tags STRING)
PARTITIONED BY (day STRING) STORED AS ORC;

CREATE TABLE IF NOT EXISTS dev.recent_active_dmp_new (
  devid STRING, device_type STRING, platform STRING, tags STRING, region STRING, system STRING)
PARTITIONED BY (day STRING) STORED AS ORC;

-- read by UhdiiOptimizeJoin
CREATE TABLE IF NOT EXISTS generate_train_data.bucket_test (
  device_id STRING, device_type STRING, platform STRING, tags STRING)
PARTITIONED BY (day STRING) STORED AS ORC;
