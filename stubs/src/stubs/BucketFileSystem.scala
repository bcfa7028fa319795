// Stand-in for the OSS and S3 buckets (oss://, s3://): a Hadoop FileSystem that keeps
// scheme://bucket/path in <root>/bucket/path on this machine, root being the setting fs.bucket.root.
// bin/run-job and the tests register it as fs.oss.impl and fs.s3.impl.
package stubs

import java.io.{File, FileNotFoundException}
import java.net.URI

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path, RawLocalFileSystem}

class BucketFileSystem extends RawLocalFileSystem {
  private var bucketUri: URI = _
  private var root: File = _

  override def initialize(uri: URI, conf: Configuration): Unit = {
    super.initialize(uri, conf)
    bucketUri = URI.create(s"${uri.getScheme}://${uri.getAuthority}/")
    root = new File(conf.get("fs.bucket.root"))
    pathToFile(new Path(bucketUri)).mkdirs() // a bucket always exists
  }

  override def getUri: URI = bucketUri

  override def getScheme: String = bucketUri.getScheme

  // Called by the parent constructor, before initialize: the bucket's root is the working directory.
  override protected def getInitialWorkingDirectory: Path = new Path("/")

  override def getWorkingDirectory: Path = new Path(bucketUri)

  override def pathToFile(path: Path): File = {
    val uri = (if (path.isAbsolute) path else new Path(getWorkingDirectory, path)).toUri
    new File(new File(root, Option(uri.getAuthority).getOrElse(bucketUri.getAuthority)), uri.getPath)
  }

  // Statuses carry the bucket path, not the local one.
  override def getFileStatus(f: Path): FileStatus = {
    val file = pathToFile(f)
    if (!file.exists()) throw new FileNotFoundException(s"File $f does not exist")
    new FileStatus(file.length, file.isDirectory, 1, getDefaultBlockSize(f), file.lastModified, makeQualified(f))
  }

  override def listStatus(f: Path): Array[FileStatus] = {
    val file = pathToFile(f)
    if (file.isDirectory) file.list().sorted.map(name => getFileStatus(new Path(makeQualified(f), name)))
    else Array(getFileStatus(f))
  }
}
