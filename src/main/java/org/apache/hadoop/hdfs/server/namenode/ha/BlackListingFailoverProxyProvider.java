/*
 * Cycles through the configured namenode proxies, skipping any whose address has been blacklisted
 * after a failover. The blacklist is static, so an address added by one instance is skipped by
 * every instance in the JVM. performFailover blacklists the current address, advances the index
 * and updates the cache. getProxy loads from the cache, then tries at most proxies.size() entries.
 * If every entry is blacklisted, it clears the list and returns to the index it started from.
 */
package org.apache.hadoop.hdfs.server.namenode.ha;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.base.Preconditions;

/**
 *  A NNFailoverProxyProvider implementation which maintains state about the namenodes in a HA setup.
 */
public class BlackListingFailoverProxyProvider<T> extends CachedNNFailoverProxyProvider<T> {
  private static final Logger LOG = LoggerFactory.getLogger(BlackListingFailoverProxyProvider.class);

  /**
   * Proxies information that should are black listed, shared between all instances of
   * {@link BlackListingFailoverProxyProvider}.
   */
  private static final Set<InetSocketAddress> BLACK_LIST_PROXIES =
      Collections.newSetFromMap(new ConcurrentHashMap<InetSocketAddress, Boolean>());

  /**
   * Position in proxies; incrementProxyIndex keeps it in range by wrapping modulo the list size.
   */
  private AtomicInteger currentProxyIndex;

  public BlackListingFailoverProxyProvider(Configuration conf, URI uri, Class<T> xface,
      HAProxyFactory<T> factory) {
    super(conf, uri, xface, factory);
    currentProxyIndex = new AtomicInteger(0);
  }

  @Override
  public synchronized ProxyInfo<T> getProxy() {
    // Runs before the index is saved, so whatever it does to the index is the start point restored
    // when everything is blacklisted.
    loadActiveFromCache();

    int currentProxyIndexSaved = currentProxyIndex.get();
    LOG.debug("BlackListed proxies are: {}.", BLACK_LIST_PROXIES);

    NNProxyInfo<T> current = null;
    int index;
    // With three proxies where indices 0 and 1 are blacklisted, the loop steps to 2 and breaks
    // with index still above zero. Only when all three are skipped does index reach 0.
    for (index = proxies.size(); index > 0; index--) {
      current = getCurrentProxy();
      if (BLACK_LIST_PROXIES.contains(current.getAddress())) {
        LOG.debug("Proxy for {} is already part of blackListing {}, "
            + "skipping it and choosing next from configuration", current.getAddress(),
            BLACK_LIST_PROXIES);
        incrementProxyIndex();
      } else {
        // found a valid proxy
        break;
      }
    }

    // If all proxies are added to blackList, we should clear that blackList and let each request
    // again try all the configured namenodes.
    if (index == 0) {
      LOG.warn("All proxies are added to blacklist: {}, hence clearing blackListing.",
          BLACK_LIST_PROXIES);
      // Clearing the shared set un-blacklists addresses for every instance, not just this one.
      BLACK_LIST_PROXIES.clear();
      currentProxyIndex.set(currentProxyIndexSaved);
      current = getCurrentProxy();
    }

    Preconditions.checkNotNull(current, "Failed to find a NameNode.");
    LOG.debug("Trying proxy for {}.", current.getAddress());
    return new ProxyInfo<T>(current.proxy, current.getAddress().toString());
  }

  @Override
  protected NNProxyInfo<T> getCurrentProxy() {
    NNProxyInfo<T> current = proxies.get(currentProxyIndex.get());
    return createProxyIfNeeded(current);
  }

  @Override
  public void performFailover(T currentProxy) {
    // The argument is not used; the address at the current index is the one blacklisted.
    NNProxyInfo<T> current = getCurrentProxy();
    BLACK_LIST_PROXIES.add(current.getAddress());
    LOG.debug("Client Failover happened, adding {} to black list. Now the black list are: {}.",
        current.getAddress(), BLACK_LIST_PROXIES);

    // The index advances after blacklisting, so the failed proxy is the one recorded, and the
    // cache update then sees the new position.
    incrementProxyIndex();

    // todo: can we invoke in RetryInvocationHandler instead?
    updateActiveInCache();
  }

  @Override
  synchronized void incrementProxyIndex() {
    // Wraps around, e.g. with three proxies index 2 becomes 0.
    currentProxyIndex.set((currentProxyIndex.get() + 1) % proxies.size());
  }

  @Override
  protected void setProxyIndex(int theIndex) {
    currentProxyIndex.set(theIndex);
  }
}
