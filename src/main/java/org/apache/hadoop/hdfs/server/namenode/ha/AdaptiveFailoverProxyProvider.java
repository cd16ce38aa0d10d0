/*
 * Picks, for the nameservice named by the URI host, which failover proxy provider to wrap, and
 * forwards the overridden calls to it. The choice comes from a JSON list under
 * dfs.nameservices.mappings. If the setting is blank or unparseable, or no entry matches, a
 * ConfiguredFailoverProxyProvider is used. A match with no observer ids gives a
 * BlackListingFailoverProxyProvider. A match that has observer ids gives an
 * ObserverReadProxyProvider over a blacklisting provider limited to the non-observer ids. The
 * wrapped provider is fixed once the constructor ends.
 */
package org.apache.hadoop.hdfs.server.namenode.ha;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.spark_project.guava.base.Joiner;

/**
 * A {@link org.apache.hadoop.io.retry.FailoverProxyProvider} implementation
 * that supports behavior that adaptives HDFS HA cluster configurations.
 */
public class AdaptiveFailoverProxyProvider<T> extends AbstractNNFailoverProxyProvider<T> {
  public static final String DFS_NAMESERVICES_MAPPINGS_KEY = "dfs.nameservices.mappings";

  private static final String DFS_HA_NAMENODES_KEY_PREFIX = "dfs.ha.namenodes.";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private AbstractNNFailoverProxyProvider<T> provider;

  public AdaptiveFailoverProxyProvider(Configuration conf, URI uri, Class<T> xface,
      HAProxyFactory<T> factory) {
    // The host part of the URI is the nameservice name compared with each entry's "name".
    String ns = uri.getHost();
    NsInfo nsInfo = getNsInfo(conf, ns);
    if (nsInfo != null) {
      if (nsInfo.observerIds.isEmpty()) {
        LOG.debug("Use BlackListingFailoverProxyProvider: {}.", nsInfo);
        provider = new BlackListingFailoverProxyProvider<T>(conf, uri, xface, factory);
      } else {
        LOG.debug("Use ObserverReadProxyProvider: {}.", nsInfo);
        provider = getObserverReadProxyProvider(nsInfo, conf, uri, xface, factory);
      }
    } else {
      LOG.debug("Use ConfiguredFailoverProxyProvider.");
      provider = new ConfiguredFailoverProxyProvider<T>(conf, uri, xface, factory);
    }
  }

  /**
   * Returns the first entry whose name equals ns and whose roleInstances list is non-empty; null
   * when the setting is blank, fails to parse or nothing matches. Ids ending in "+" become
   * observers with the "+" removed: ["nn1","nn2","nn3+"] gives active/standby [nn1, nn2] and
   * observers [nn3].
   */
  private static NsInfo getNsInfo(Configuration conf, String ns) {
    String nsMappings = conf.get(DFS_NAMESERVICES_MAPPINGS_KEY);
    if (StringUtils.isBlank(nsMappings)) {
      return null;
    }
    List<Map<String, Object>> nsInfoList;
    try {
      // The value must be a JSON array of objects, each with a string "name" and a string array
      // "roleInstances".
      nsInfoList = MAPPER.readValue(nsMappings, List.class);
    } catch (IOException e) {
      LOG.warn("Failed to parse the value of {}: {}.", DFS_NAMESERVICES_MAPPINGS_KEY, nsMappings, e);
      return null;
    }

    for (Map<String, Object> info : nsInfoList) {
      String nsName = (String) info.get("name");
      if (!StringUtils.equals(ns, nsName)) {
        continue;
      }
      List<String> ids = (List<String>) info.get("roleInstances");
      if (ids == null || ids.isEmpty()) {
        // A matching name with no ids is skipped rather than returned, so a later entry with the
        // same name can still match.
        continue;
      }
      NsInfo nsInfo = new NsInfo();
      nsInfo.name = nsName;
      for (String id : ids) {
        if (StringUtils.endsWith(id, "+")) {
          nsInfo.observerIds.add(id.substring(0, id.length() - 1));
        } else {
          nsInfo.activeStandByIds.add(id);
        }
      }
      return nsInfo;
    }
    return null;
  }

  private static class NsInfo {

    String name;

    List<String> activeStandByIds;

    List<String> observerIds;

    NsInfo() {
      activeStandByIds = new ArrayList<String>();
      observerIds = new ArrayList<String>();
    }

    @Override
    public String toString() {
      return "NsInfo{" +
          "name='" + name + '\'' +
          ", activeStandByIds=" + activeStandByIds +
          ", observerIds=" + observerIds +
          '}';
    }
  }

  /**
   * Only the copied configuration gets dfs.ha.namenodes.<host> rewritten, so the inner
   * blacklisting provider sees just the active/standby ids, e.g. "nn1,nn2", while
   * ObserverReadProxyProvider receives the unmodified conf.
   */
  private AbstractNNFailoverProxyProvider<T> getObserverReadProxyProvider(
      NsInfo nsInfo, Configuration conf, URI uri, Class<T> xface, HAProxyFactory<T> factory) {
    Configuration newConf = new Configuration(conf);
    String newIds = Joiner.on(',').join(nsInfo.activeStandByIds);
    LOG.debug("Set new namenode ids: {}.", newIds);
    newConf.set(DFS_HA_NAMENODES_KEY_PREFIX + uri.getHost(), newIds);
    AbstractNNFailoverProxyProvider<T> failoverProxy =
        new BlackListingFailoverProxyProvider<T>(newConf, uri, xface, factory);
    return new ObserverReadProxyProvider<T>(conf, uri, xface, factory, failoverProxy);
  }

  /**
   * This and the overrides below simply delegate to the provider chosen in the constructor.
   */
  @Override
  public boolean useLogicalURI() {
    return provider.useLogicalURI();
  }

  @Override
  public ProxyInfo<T> getProxy() {
    return provider.getProxy();
  }

  @Override
  public void performFailover(T t) {
    provider.performFailover(t);
  }

  @Override
  public void close() throws IOException {
    provider.close();
  }

  @Override
  public Class<T> getInterface() {
    return provider.getInterface();
  }
}
