package com.huawei.hadoop.commands.ops;

import com.huawei.hadoop.commands.Operator;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;

/**
 * The setrep operator.
 * Usage:
 *  <pre>
 *  -setrep &lt;rep&gt; &lt;path/file&gt; ...
 *  </pre>
 *
 * If a directory is specified then the replication of its files is changed recursively.
 * <p>
 * See org.apache.hadoop.fs.shell.SetReplication for details
 */
public class SetRep extends Operator {
  private short newRep;

  @Override
  public String getDescription() {
    return "<rep> <path>... : Set the replication level of files and directories recursively.";
  }

  @Override
  public int getNonPathArgumentsLength(String[] args) {
    return 1;
  }

  @Override
  public void parseNonPathArguments(String[] args) {
    // Throws NumberFormatException unless the text fits in a short.
    newRep = Short.parseShort(args[0]);
  }

  @Override
  public void work(FileSystem fs, FileStatus status) throws IOException {
    // Directories are only traversed; replication is set on files whose value differs.
    if (status.isFile() && status.getReplication() != newRep) {
      fs.setReplication(status.getPath(), newRep);
    }
  }
}
