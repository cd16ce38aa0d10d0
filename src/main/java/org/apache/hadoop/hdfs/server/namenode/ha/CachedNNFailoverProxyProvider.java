package org.apache.hadoop.hdfs.server.namenode.ha;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.permission.FsPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.annotations.VisibleForTesting;

/**
 * NameNode proxy provider to access NameNode HA NameNode which gives preference
 * on most recent active name node.
 *
 * @param <T>
 *          NameNode protocol to access.
 */
public class CachedNNFailoverProxyProvider<T> extends ConfiguredFailoverProxyProvider<T> {
  private static final Logger LOG = LoggerFactory.getLogger(CachedNNFailoverProxyProvider.class);

  /**
   * Thread Keep alive time : 1 MINUTE.
   * If no request comes till then, Threads will be killed, and new Threads will be
   * created again on new request.
   */
  private static final long KEEP_ALIVE_TIME = 60;
  /**
   * File permission for the shared cached file.
   * 666 - owner, group and other users have read/write permission.
   */
  private static final int CACHE_FILE_PERMISSION = 0666;
  private static final int S_TO_MS = 1000;
  private static ThreadPoolExecutor executor =
      new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

  /**
   * Current proxy index.
   */
  private int currentProxyIndex = 0;
  private boolean shareCurrentFlag;
  /**
   * File Lock time out.
   */
  private long ioTimeOutInMillis;
  private File cachePath;
  private File sharedDir;
  /**
   * Check for if any RPC call has happened yet or not. For the very first RPC call
   * always force to resolve from cache.
   */
  private boolean firstCall = true;
  /**
   * The maximum size of a cached nn address string.
   */
  private int cacheFileLength = 0;
  /**
   * The longest string of cached nn address, needed to prepare the string to same size after
   * padding.
   * NameNode Addresses like 192.168.xx.xx:799 and 127.0.0.1:79 may happen for each node.
   * So it needs to pad always, won't support reverse addresses concept.
   */
  private String longestString = null;

  // Using a single threaded executor with an unbounded queue to process the
  // concurrent updated proxy details one after another.
  static {
    // Lets the single worker thread exit after KEEP_ALIVE_TIME seconds idle. A later submit starts
    // a new one.
    executor.allowCoreThreadTimeOut(true);
  }

  public CachedNNFailoverProxyProvider(Configuration conf, URI uri,
      Class<T> xface, HAProxyFactory<T> factory) {
    super(conf, uri, xface, factory);

    // When false, every cache read and write below is skipped and this class behaves as plain
    // round-robin failover.
    shareCurrentFlag = conf.getBoolean("dfs.client.failover.activeinfo.share.flag", false);

    if (shareCurrentFlag) {
      // The configured value is in seconds. The default of 5 becomes 5000 ms.
      ioTimeOutInMillis = conf.getLong("dfs.client.failover.activeinfo.share.io.timeout.sec",
          5L) * S_TO_MS;
      sharedDir = new File(conf.get("dfs.client.failover.activeinfo.share.path",
          "/tmp"));
      cachePath = new File(sharedDir, "current_active_nn_" + getNameService(uri));

      // Initialize cache file max length and longest cache string.
      for (int i = 0; i < proxies.size(); i++) {
        NNProxyInfo<T> iteratedNN = proxies.get(i);
        String currentNN = getNameNodeInfo(iteratedNN);
        // Consider byte counts instead of the string length.
        int currentLength = currentNN.getBytes(StandardCharsets.UTF_8).length;
        // A strict comparison keeps the first address on ties. The byte count sizes reads, while
        // longestString sizes padding.
        if (currentLength > cacheFileLength) {
          longestString = currentNN;
          cacheFileLength = currentLength;
        }
      }

    }
  }

  /**
   * @return Return a proxy which is cached in {@link CachedNNFailoverProxyProvider}
   * as current proxy. Update current proxy in memory only if it differs from
   * what is in the shareable file.
   */
  @Override
  public synchronized ProxyInfo<T> getProxy() {
    loadActiveFromCache();
    NNProxyInfo<T> current = proxies.get(currentProxyIndex);
    return createProxyIfNeeded(current);
  }

  @Override
  public void performFailover(T currentProxy) {
    // The index moves first, so the cache update that follows records the NameNode being failed
    // over to, not the one that just failed.
    incrementProxyIndex();
    updateActiveInCache();
  }

  @Override
  synchronized void incrementProxyIndex() {
    // Wraps around the configured list, so with two NameNodes index 1 advances to 0. proxies must
    // be non-empty or the modulo divides by zero.
    currentProxyIndex = (currentProxyIndex + 1) % proxies.size();
  }

  /**
   * Get current active nn info from shared file, once on the first call, and make it the
   * current proxy if it matches a configured NameNode.
   * In case of File read issues, it won't try to update the cache, and the current proxy
   * stays unchanged.
   */
  protected synchronized void loadActiveFromCache() {
    if (!shareCurrentFlag || !firstCall) {
      // Either share current NameNode feature disabled or already once
      // tried to read cache file during the first call.
      return;
    }
    // Cleared before any check, so a missing directory, missing file or failed lock is never
    // retried. The cache is consulted at most once per provider instance.
    firstCall = false;
    if (!sharedDir.exists() || !sharedDir.canRead()) {
      LOG.warn("Failed to read active info from cache. Shared folder is not exist "
              + "or not having read permission : {}",
          sharedDir.getPath());
      return;
    }
    if (!cachePath.exists()) {
      LOG.debug("Proxy provider cache file does not exist: {}", cachePath);
      // Provider needs to be eligible to write. So no need to read further.
      return;
    }
    LOG.debug("Shared file for proxy provider cache is exists: {} ", cachePath);

    // Opened read/write because the lock taken next needs a writable channel. The existence check
    // above keeps this read path from creating the file.
    try (RandomAccessFile cacheRAF = new RandomAccessFile(cachePath, "rws")) {
      FileLock fileLock = FailoverProxyProviderUtil.tryLockOnFile(cacheRAF, ioTimeOutInMillis,
          cachePath);
      // Lock acquisition is bounded by ioTimeOutInMillis. On timeout the current proxy index stays
      // unchanged.
      if (fileLock == null) {
        LOG.warn("Failed to read the cache. Get file lock failed: {}", cachePath);
        return;
      }

      String nnAddress = FailoverProxyProviderUtil.readCacheContent(cacheRAF, cacheFileLength);
      LOG.debug("Read cache file entry as {}.", nnAddress);

      for (int i = 0; i < proxies.size(); i++) {
        NNProxyInfo<T> iteratedNN = proxies.get(i);
        String iteratedNNAddress = getNameNodeInfo(iteratedNN);
        if (nnAddress.equals(iteratedNNAddress)) {
          LOG.debug("Based on cache entry, updating the current proxy to {}.",
              nnAddress);
          // Only the index changes here. getProxy creates the proxy for it afterwards if needed.
          setProxyIndex(i);
          return;
        }
      }
      // An entry naming no configured NameNode, for example one written under a different
      // configuration, is ignored.
      LOG.warn("Cache entry does not match with configured values from file {}.", cachePath);
    } catch (InterruptedException | IOException | NonWritableChannelException e) {
      LOG.warn("Failed to read active info from cache: {}.", cachePath, e);
    }
  }

  private String getNameNodeInfo(NNProxyInfo<T> current) {
    return current.getAddress().toString();
  }

  private String getNameService(URI uri) {
    return uri.getHost();
  }

  /**
   * It's a best effort operation, submitting the update request to single threaded executor.
   * This update operation won't happen in the same thread context, and it is skipped if the
   * file lock can't be obtained.
   */
  protected synchronized void updateActiveInCache() {
    if (!shareCurrentFlag) {
      return;
    }
    NNProxyInfo<T> current = getCurrentProxy();
    // Pad to a fixed length so the entry can be read back with a known size.
    String contentToWrite = StringUtils.rightPad(getNameNodeInfo(current),
        longestString.length());
    // The executor is static and single threaded, so updates from every provider in this JVM are
    // written one after another in submission order. The calling thread does not wait for the
    // write.
    executor.submit(new ActiveNodeCacheUpdater(sharedDir, cachePath, contentToWrite,
        ioTimeOutInMillis));
  }

  protected NNProxyInfo<T> getCurrentProxy() {
    return proxies.get(currentProxyIndex);
  }

  protected void setProxyIndex(int theIndex) {
    currentProxyIndex = theIndex;
  }

  // Only for testing
  @VisibleForTesting
  boolean isAnyCacheUpdateInProgress() {
    // Counts both a running update and queued ones, so a caller can wait until all pending writes
    // finish.
    return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
  }

  private static class ActiveNodeCacheUpdater implements Runnable {
    private File cachePath;
    private File cacheDir;
    private String contentToWrite;
    private long ioTimeOut;

    ActiveNodeCacheUpdater(File cacheDir, File cachePath, String contentToWrite,
        long ioTimeOut) {
      this.cacheDir = cacheDir;
      this.cachePath = cachePath;
      this.contentToWrite = contentToWrite;
      this.ioTimeOut = ioTimeOut;

    }

    @Override
    public void run() {

        // Checked before creating the file, so an unusable directory skips the update without an
        // exception.
        if (!cacheDir.exists() || !cacheDir.canWrite() || !cacheDir.canRead()) {
            LOG.warn("Failed to create cache file. Shared dir is not exist "
                    + "or not having read/write permissions : {}", cacheDir.getPath());
            return;
        }

        boolean fileCreated = false;
        try {
            // createNewFile returns true only for the caller that actually created the file. Only
            // that caller widens the permission, so clients run by other users can open it for
            // read/write and locking.
            if(cachePath.createNewFile()) {
                FileUtil.setPermission(cachePath, new FsPermission(CACHE_FILE_PERMISSION));
                fileCreated = true;
            }
        } catch (IOException ie) {
            LOG.warn("Create/Set permission of cache file {} failed.", cachePath, ie);
            return;
        }

        try (RandomAccessFile cacheRAF = new RandomAccessFile(cachePath, "rws")) {
            FileLock fileLock = FailoverProxyProviderUtil.tryLockOnFile(cacheRAF, ioTimeOut, cachePath);
            if (fileLock == null) {
                LOG.warn("Failed to update the cache. Get file lock of {} failed.", cachePath);
                return;
            }

            // A file created just now is empty, so there is nothing to compare against.
            if(!fileCreated) {
                try {
                    String existingActive = FailoverProxyProviderUtil
                            .readCacheContent(cacheRAF, contentToWrite.length());
                    // An unchanged entry is left alone to avoid a redundant synchronous write.
                    if (contentToWrite.equals(existingActive)) {
                        LOG.debug(
                                "Cache entry is same as current active."
                                        + " {} in {}.", contentToWrite,
                                cachePath);
                        return;
                    }
                } catch (IOException ie) {
                    // A failed comparison read falls through to a rewrite rather than aborting the
                    // update.
                    LOG.debug("Got exception while confirming cache: {}", cachePath, ie);
                }
            }
            // File should be written always from beginning, so reset the RAF offset.
            cacheRAF.seek(0);
            cacheRAF.write(contentToWrite.getBytes(StandardCharsets.UTF_8));
            LOG.debug("Successully written the cache entry {} in {}", contentToWrite,
                    cachePath);
        } catch (InterruptedException | IOException | NonWritableChannelException e) {
            LOG.warn("Failed to update active info in cache {}.", cachePath, e);
        }
    }
  }
}
