package org.apache.hadoop.hdfs.server.namenode.ha;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.util.Time;

/**
 * File helpers of the cached active NameNode file shared by failover proxy providers.
 */
public final class FailoverProxyProviderUtil {
  /**
   * Pause between lock attempts.
   */
  private static final long LOCK_RETRY_INTERVAL_MS = 10;

  private FailoverProxyProviderUtil() {
  }

  /**
   * Tries to lock the whole file until the timeout.
   *
   * @return the lock, or null when another holder kept it past the timeout
   */
  public static FileLock tryLockOnFile(RandomAccessFile file, long timeoutMs, File path)
      throws IOException, InterruptedException {
    // Monotonic clock, so wall-clock jumps neither shorten nor stretch the wait.
    long deadline = Time.monotonicNow() + timeoutMs;
    while (true) {
      try {
        FileLock lock = file.getChannel().tryLock();
        if (lock != null) {
          return lock;
        }
      } catch (OverlappingFileLockException e) {
        // held by another thread of this process
      }
      // Checked after each attempt, so even a timeout of 0 makes one attempt.
      if (Time.monotonicNow() >= deadline) {
        return null;
      }
      Thread.sleep(LOCK_RETRY_INTERVAL_MS);
    }
  }

  /**
   * Reads up to len bytes from the start of the file, trimmed of the padding.
   */
  public static String readCacheContent(RandomAccessFile file, int len) throws IOException {
    byte[] bytes = new byte[len];
    file.seek(0);
    int read = 0;
    // A read may return fewer bytes than asked. Loop until len bytes are read or the file ends.
    while (read < len) {
      int n = file.read(bytes, read, len - read);
      if (n < 0) {
        break;
      }
      read += n;
    }
    // Only the bytes read are decoded, so a file shorter than len gives a shorter string.
    return new String(bytes, 0, read, StandardCharsets.UTF_8).trim();
  }
}
