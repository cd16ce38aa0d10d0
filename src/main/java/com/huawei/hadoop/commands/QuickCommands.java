/*
 * Command-line entry point that applies one named operator to HDFS paths, recursing through
 * directories on a fixed thread pool. main reads the leading -t, -p and -k options and resolves
 * the next argument as an operator name. call logs in with Kerberos when a principal is given,
 * lets the operator split off its own arguments, and submits one CommandAction per path. It then
 * drains the shared future deque, sorting each outcome into success, fail or error counts.
 */
package com.huawei.hadoop.commands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ExitUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quick hdfs commands
 */
public class QuickCommands {
  private static final Logger LOG = LoggerFactory.getLogger(QuickCommands.class);

  // Exit code
  private static final int WRONG_ARGS = 1;
  /**
   * Exit code for an operator name with no registered match.
   */
  private static final int WRONG_OPERATOR = 2;

  private static final PrintStream ERROR_OUT = System.err;

  private static void printHelp(String msg) {
    if (msg != null) {
      ERROR_OUT.println("Error: " + msg);
    }
    ERROR_OUT.println("hdfs quickcmds [-t threadsNumber] [-p principal] [-k keytab] [Options]...");
    for (Operator operator : Operator.getAllOperators()) {
      ERROR_OUT.println("\t" + operator.getName() + " " + operator.getDescription());
    }
  }

  public static void main(String[] args) throws Exception {
    if (args == null || args.length == 0) {
      printHelp(null);
      ExitUtil.terminate(WRONG_ARGS);
    }

    // Default pool size is the number of available processors unless -t overrides it.
    int threadNum = Runtime.getRuntime().availableProcessors();
    int index = 0;
    String principal = null;
    String keytab = null;

    // Parse threads number, principal and keytab
    for (; index < args.length; index++) {
      // Options are read only while they lead the argument list; the first other argument ends the
      // loop and becomes the operator name.
      if (StringUtils.equals(args[index], "-t")) {
        index++;
        threadNum = Integer.parseInt(args[index]);
      } else if (StringUtils.equals(args[index], "-p")) {
        index++;
        principal = args[index];
      } else if (StringUtils.equals(args[index], "-k")) {
        index++;
        keytab = args[index];
      } else {
        break;
      }
    }

    // Rejects a principal without a keytab, or a keytab without a principal; giving neither skips
    // Kerberos login.
    if ((StringUtils.isBlank(principal) && StringUtils.isNotBlank(keytab))
        || (StringUtils.isNotBlank(principal) && StringUtils.isBlank(keytab))) {
      printHelp("principal and keytab mismatch.");
      ExitUtil.terminate(WRONG_ARGS);
    }

    LOG.info("Threads Number: {}", threadNum);

    if (StringUtils.isNotBlank(principal)) {
      LOG.info("Use principal: {}", principal);
      LOG.info("Use keytab: {}", keytab);
    }



    // For "-t 8 -chmod 755 /a", index is 2 here, so the name is "-chmod".
    String operatorName = args[index];
    Operator operator = Operator.getOperator(operatorName);
    if (operator == null) {
      printHelp("No the operation: " + operatorName);
      ExitUtil.terminate(WRONG_OPERATOR);
    }

    LOG.info("Use Operator: {}", operator.getClass().getName());

    // Everything after the operator name goes to the operator, which separates its own arguments
    // from the paths.
    String[] remainingArgs = Arrays.copyOfRange(args, index + 1, args.length);

    QuickCommands commands = new QuickCommands();
    commands.call(threadNum, principal, keytab, operator, remainingArgs);
  }

  private void call(int threadNum, String principal, String keytab, Operator operator, String[] args) throws Exception {
    Configuration conf = new HdfsConfiguration();

    if (StringUtils.isNotBlank(principal)) {
      LOG.info("Login kerberos.");
      // The login uses settings from the HDFS configuration built above.
      UserGroupInformation.setConfiguration(conf);
      UserGroupInformation.loginUserFromKeytab(principal, keytab);
    }

    FileSystem fs = FileSystem.get(conf);


    // Must run before any task starts, because it sets the state that the operator's work method
    // reads.
    String[] paths = operator.getPaths(args);

    int pathNum = paths.length;

    FileStatus[] statuses = new FileStatus[pathNum];

    // Get status
    for (int i = 0; i < pathNum; i++) {
      // All statuses are fetched before any work starts, so a missing path throws here and nothing
      // is changed.
      statuses[i] = fs.getFileStatus(new Path(paths[i]));
    }

    // The thread-safe queue
    Deque<Future> allActions = new ConcurrentLinkedDeque<>();

    // Root tasks and every child task they spawn share this pool.
    ExecutorService threadPool = Executors.newFixedThreadPool(threadNum);

    // Prepare
    for (FileStatus status : statuses) {
      CommandAction action = new CommandAction(threadPool, allActions, fs, operator, status);
      Future future = threadPool.submit(action);
      allActions.offer(future);
    }

    long successActions = 0;
    long failActions = 0;
    long errorActions = 0;

    // Wait for all task finishing
    while (!allActions.isEmpty()) {
      // Futures are taken from the head in submission order; children added by running tasks join
      // the tail.
      Future future = allActions.poll();
      try {
        // Blocks until that task ends; a directory's children are already queued by then, so the
        // deque only empties after the whole tree is done.
        future.get();
        successActions++;
      } catch (Exception e) {
        // Future.get() wraps what the task threw in an ExecutionException.
        if (e instanceof ExecutionException && e.getCause() instanceof ProcessException) {
          // IOExceptions from the operator or directory listing arrive wrapped in ProcessException
          // and count as failures; any other exception counts as an error.
          failActions++;
        } else {
          errorActions++;
          LOG.error("Error: ", e);
        }
      }
    }

    LOG.info("Success Actions: {}", successActions);
    LOG.info("   Fail Actions: {}", failActions);
    LOG.info("  Error Actions: {}", errorActions);

    // Every future has completed by now, so the pool only needs to be shut down.
    threadPool.shutdownNow();
  }

}
