/*
 * Runs an external command through Hadoop's Shell.ShellCommandExecutor and returns its trimmed
 * output, or null whenever the command fails or prints nothing useful.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import java.io.IOException;

import org.apache.hadoop.util.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ShellCommandUtil {
  private static final Logger LOG =
      LoggerFactory.getLogger(ShellCommandUtil.class);

  private ShellCommandUtil() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Null is returned for a non-zero exit, an I/O error, missing output and whitespace-only output
   * alike, so callers cannot tell a failure from empty output; output "  42\n" returns "42".
   */
  static String runSystemCmd(String[] commands) {
    Shell.ShellCommandExecutor shexec = null;
    String rsp = null;

    try {
      shexec = new Shell.ShellCommandExecutor(commands);
      shexec.execute();
      if (0 != shexec.getExitCode()) {
        LOG.warn("Shell Command exit with a non-zero exit code: {}, cmd: {}",
            shexec.getExitCode(), commands);
        return null;
      }
      rsp = shexec.getOutput();
      if (rsp == null) {
        return null;
      }

      rsp = rsp.trim();
      if (rsp.isEmpty()) {
        return null;
      }
    } catch (Shell.ExitCodeException ee) {
      LOG.warn("Shell Command exit with a non-zero exit code. "
          + "This is expected as we are killing the subprocesses of "
          + "the task intentionally. {}", ee);

      return null;
    } catch (IOException ioe) {
      LOG.warn("Error executing shell command {}", ioe);

      return null;
    } finally {
      // Runs on every path, including the early returns, so each command and its result reach the
      // debug log.
      LOG.debug("Cmd: {}, result: {}", commands, rsp);
    }

    return rsp;
  }
}
