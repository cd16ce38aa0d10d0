/*
 * Thin helpers over the Hadoop FileSystem API for renaming, checking, creating and deleting paths
 * and for writing or reading a whole small file as bytes. Every helper except readSecretKeyFile
 * resolves the default file system from conf through FileSystem.get; readSecretKeyFile resolves
 * the file system from the path itself. Write helpers close their stream in a finally block
 * through IOUtils.closeStream.
 */
package org.apache.hive.common.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public class HDFSUtils {

  public static boolean rename(String src, String dst, Configuration conf) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.rename(new Path(src), new Path(dst));
  }

  public static boolean exist(String dir, Configuration conf) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.exists(new Path(dir));
  }

  public static void mkdir(String dir, Configuration conf) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    fs.mkdirs(new Path(dir));
  }

  /**
   * Returns true only if mkdirs succeeded; with inheritPerms the new directory then takes the
   * permission of its parent, and any failure there throws rather than returning false.
   */
  public static boolean mkdir(String dir, Configuration conf, boolean inheritPerms) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    Path f = new Path(dir);
    boolean success = fs.mkdirs(f);
    if (success && inheritPerms) {
        fs.setPermission(f, fs.getFileStatus(f.getParent()).getPermission());
        return true;
    }
    return success;
  }

  /**
   * With recursive false a non-empty directory is not removed.
   */
  public static boolean removeDir(String dir, boolean recursive, Configuration conf) throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.delete(new Path(dir), recursive);
  }


  /**
   * 在HDFS创建一个文件
   * @param dst
   * @param key
   * @param conf
   * @throws IOException
   */
  public static void createHDFSFile(String dst, byte[] key, Configuration conf) throws IOException {
    FileSystem fs = null;
    FSDataOutputStream outputStream = null;
    try {
      fs = FileSystem.get(conf);
      Path dstPath = new Path(dst);
      // create(Path) overwrites an existing file at dst.
      outputStream = fs.create(dstPath);
      outputStream.write(key);
    }finally{
      IOUtils.closeStream(outputStream);
    }
  }

  public static void createHDFSFile(String dst, byte[] key, Configuration conf, boolean isSyncWrite) throws IOException {
    // Without sync the bytes are just written and closed, with no hsync before close.
    if(!isSyncWrite) {
      createHDFSFile(dst,key,conf);
      return;
    }
    FileSystem fs = null;
    FSDataOutputStream outputStream = null;
    try {
      fs = FileSystem.get(conf);
      Path dstPath = new Path(dst);
      outputStream = fs.create(dstPath);
      outputStream.write(key);
      // Forces written data to be persisted on the datanodes before the stream is closed, so a
      // crash right after return does not lose it.
      outputStream.hsync();
    }finally{
      IOUtils.closeStream(outputStream);
    }
  }

  /**
   * 读取HDFS文件内容
   * @param keyFile
   * @param conf
   * @return
   * @throws IOException
   */
  public static byte[] readSecretKeyFile(Path keyFile, Configuration conf) throws IOException{
    FileSystem fs = keyFile.getFileSystem(conf);
    // A missing file yields null, not an exception; callers must check for it.
    if(fs.exists(keyFile)){
      FSDataInputStream in = null;
      try{
        in = fs.open(keyFile);
        FileStatus stat = fs.getFileStatus(keyFile);
        // The buffer is the file's full length; a file longer than Integer.MAX_VALUE bytes makes
        // parseInt throw NumberFormatException.
        byte[] buffer = new byte[Integer.parseInt(String.valueOf(stat.getLen()))];
        // Positional read from offset 0 that fills the whole buffer or throws.
        in.readFully(0, buffer);
        return buffer;
      }finally{
        IOUtils.closeStream(in);
      }
    }else{
      return null;
    }

  }
}
