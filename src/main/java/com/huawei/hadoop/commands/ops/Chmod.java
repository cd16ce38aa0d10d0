/*
 * Recursive chmod operator: its one leading argument is a symbolic or octal mode parsed by
 * ChmodParser. For each file or directory, it computes the new permission from the current one and
 * sets it only when it differs.
 */
package com.huawei.hadoop.commands.ops;

import com.huawei.hadoop.commands.Operator;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.permission.ChmodParser;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * The chmod operator.
 * Usage:
 *  -chmod <MODE[,MODE]... | OCTALMODE> PATH...
 *  Change permissions of files and directories recursively.
 */
public class Chmod extends Operator {
  /**
   * Set once by parseNonPathArguments before any work call, then only read from many threads.
   */
  private ChmodParser pp;

  public Chmod() {
  }

  @Override
  public String getDescription() {
    return "<mode> <path>... : Changes permissions of files and directories recursively.";
  }

  @Override
  public int getNonPathArgumentsLength(String[] args) {
    return 1;
  }

  @Override
  public void parseNonPathArguments(String[] args) {
    pp = new ChmodParser(args[0]);
  }

  @Override
  public void work(FileSystem fs, FileStatus status) throws IOException {
    // Symbolic modes are applied relative to the existing permission, so "g+w" on 0644 gives 0664.
    short newperms = pp.applyNewPermission(status);
    // Paths that already have the target bits are skipped and not written.
    if (status.getPermission().toShort() != newperms) {
      fs.setPermission(status.getPath(), new FsPermission(newperms));
    }
  }
}
