/*
 * Processes one HDFS path per task and fans out over directory trees. Each task applies the shared
 * operator to its own status. For a directory, it then submits one new task per child to the same
 * pool and records each child's future in the shared deque. Any IOException becomes a
 * ProcessException, which the waiting side counts as a failed action.
 */
package com.huawei.hadoop.commands;

import java.io.IOException;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real executor for hdfs commands.
 */
public class CommandAction implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(CommandAction.class);

  /**
   * Pool, deque, file system and operator are shared by every task created from one root action.
   */
  private ExecutorService threadPool;
  private Deque<Future> allActions;
  private FileSystem fs;
  private Operator operator;
  private FileStatus status;

  public CommandAction(
      ExecutorService threadPool,
      Deque<Future> allActions,
      FileSystem fs,
      Operator operator,
      FileStatus status) {
    this.threadPool = threadPool;
    this.allActions = allActions;
    this.fs = fs;
    this.operator = operator;
    this.status = status;
  }

  /**
   * Child task: reuses the parent's shared objects and takes only a new status.
   */
  public CommandAction(CommandAction action, FileStatus status) {
    this.threadPool = action.threadPool;
    this.allActions = action.allActions;
    this.fs = action.fs;
    this.operator = action.operator;
    this.status = status;
  }

  @Override
  public void run() {
    LOG.info("Process {}: {}", status.isDirectory() ? "directory" : "file", status.getPath());
    try {
      // Do the operation
      operator.work(fs, status);

      // Files end here; only directories are expanded.
      if (!status.isDirectory()) {
        return;
      }

      // Children are listed only after the operator has finished on the directory itself.
      RemoteIterator<FileStatus> iterator = fs.listStatusIterator(status.getPath());
      while (iterator.hasNext()) {
        CommandAction action = new CommandAction(this, iterator.next());
        Future future = threadPool.submit(action);
        // The child's future is queued before this run returns, so the waiter sees it before the
        // parent's future completes.
        allActions.offer(future);
      }
    } catch (IOException e) {
      // Throw exception when error
      LOG.error("ERROR in processing {}.", status.getPath(), e);
      // Unchecked so it can leave run(); the caller sees it as the cause of an ExecutionException.
      throw new ProcessException(e);
    }
  }
}
