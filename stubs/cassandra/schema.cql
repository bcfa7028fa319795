-- Keyspace m_realtime_feature as the Cassandra jobs query and write it.
CREATE KEYSPACE IF NOT EXISTS m_realtime_feature
  WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS m_realtime_feature.dmp (
  device_id text, date int, value text, PRIMARY KEY (device_id, date));
CREATE TABLE IF NOT EXISTS m_realtime_feature.request (
  request_id text PRIMARY KEY, value text);
