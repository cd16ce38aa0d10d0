/*
 * Exercises the HDFS failover proxy providers against MiniDFSClusters. A helper builds each
 * provider by reflection with the same four-argument constructor, so each call yields a new
 * instance that starts from whatever state earlier instances shared. The cached provider records
 * the active NameNode in a file under a shared directory, and the blacklisting provider lets
 * earlier failovers steer where later providers begin. The adaptive provider's chosen delegate is
 * read from its private provider field. A second test runs on an observer cluster and follows the
 * client's namenode proxy down to that delegate to see which NameNode served the last call.
 */
package org.apache.hadoop.hdfs.server.namenode.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.qjournal.MiniQJMHACluster;
import org.apache.hadoop.io.retry.RetryInvocationHandler;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Test;

/**
 * The failover proxy providers on HA MiniDFSClusters.
 */
public class TestFailoverProxyProviders {

  /**
   * Gives the NameNode's RPC address as a string in the same form the tests compare with a proxy's
   * proxyInfo.
   */
  private static String address(MiniDFSCluster cluster, int nn) {
    return cluster.getNameNode(nn).getNameNodeAddress().toString();
  }

  /**
   * All three provider classes share the constructor (Configuration, URI, Class, HAProxyFactory),
   * so one reflective helper builds any of them for ClientProtocol.
   */
  private static <T> T provider(Configuration conf, URI uri, Class<T> type) throws Exception {
    return type.getConstructor(Configuration.class, URI.class, Class.class, HAProxyFactory.class)
        .newInstance(conf, uri, ClientProtocol.class, new NameNodeHAProxyFactory<ClientProtocol>());
  }

  @Test
  public void testCachedActiveAndBlackListing() throws Exception {
    // The default HA topology gives two NameNodes. No DataNodes are started because only namespace
    // calls are made.
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(new HdfsConfiguration())
        .nnTopology(MiniDFSNNTopology.simpleHATopology()).numDataNodes(0).build();
    try {
      cluster.waitActive();
      // nn0 is made active first, so the first client call and the first blacklisting provider
      // both land on nn0.
      cluster.transitionToActive(0);
      String ns = HATestUtil.getLogicalHostname(cluster);
      URI uri = HATestUtil.getLogicalUri(cluster);
      File share = Files.createTempDirectory("share").toFile();
      Configuration conf = new Configuration(cluster.getConfiguration(0));
      HATestUtil.setFailoverConfigurations(cluster, conf, ns, 0, CachedNNFailoverProxyProvider.class);
      conf.setBoolean("dfs.client.failover.activeinfo.share.flag", true);
      conf.set("dfs.client.failover.activeinfo.share.path", share.getPath());
      // Disabling the FileSystem cache makes FileSystem.get build a new client from this conf
      // instead of returning a cached one.
      conf.setBoolean("fs.hdfs.impl.disable.cache", true);

      try (FileSystem fs = FileSystem.get(uri, conf)) {
        assertTrue(fs.mkdirs(new Path("/a")));
        // Swapping the active NameNode before exists forces the client to fail over to nn1, which
        // the cached provider should then record.
        cluster.transitionToStandby(0);
        cluster.transitionToActive(1);
        assertTrue(fs.exists(new Path("/a")));
      }
      // Polls every 50 ms for up to 10 s until a newly built provider reports no cache update in
      // progress, before the shared file is read.
      GenericTestUtils.waitFor(() -> !provider0(conf, uri).isAnyCacheUpdateInProgress(), 50, 10000);
      File cache = new File(share, "current_active_nn_" + ns);
      String cached = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).trim();
      // The cached text only has to be a suffix of the full address string, which may carry a host
      // part in front.
      assertTrue(cached, address(cluster, 1).endsWith(cached));
      CachedNNFailoverProxyProvider<?> fresh = provider(conf, uri, CachedNNFailoverProxyProvider.class);
      // A provider built after the failover starts at nn1, not at nn0, the first NameNode in the
      // configuration.
      assertEquals(address(cluster, 1), fresh.getProxy().proxyInfo);

      // Black listing: a client that failed over from nn0 makes later clients skip it.
      conf.setBoolean("dfs.client.failover.activeinfo.share.flag", false);
      BlackListingFailoverProxyProvider<?> first = provider(conf, uri, BlackListingFailoverProxyProvider.class);
      assertEquals(address(cluster, 0), first.getProxy().proxyInfo);
      // Failing over from nn0 puts it on the blacklist that later providers read.
      first.performFailover(null);
      BlackListingFailoverProxyProvider<?> second = provider(conf, uri, BlackListingFailoverProxyProvider.class);
      assertEquals(address(cluster, 1), second.getProxy().proxyInfo);
      // Once every NameNode is listed, the list is cleared.
      second.performFailover(null);
      // second has now failed over from nn1 too, so both NameNodes are listed. The list is
      // cleared, and the next provider starts back at nn0.
      BlackListingFailoverProxyProvider<?> third = provider(conf, uri, BlackListingFailoverProxyProvider.class);
      assertEquals(address(cluster, 0), third.getProxy().proxyInfo);
      // A further provider also starts at nn0, so the cleared list stays empty when no failover
      // follows.
      assertEquals(address(cluster, 0),
          provider(conf, uri, BlackListingFailoverProxyProvider.class).getProxy().proxyInfo);

      // Adaptive: no mapping -> Configured; a mapping without observers -> BlackListing.
      Configuration adaptive = new Configuration(conf);
      // Without the mappings key the adaptive provider falls back to the configured provider.
      assertEquals(ConfiguredFailoverProxyProvider.class, delegate(adaptive, uri).getClass());
      adaptive.set(AdaptiveFailoverProxyProvider.DFS_NAMESERVICES_MAPPINGS_KEY,
          "[{\"name\":\"" + ns + "\",\"roleInstances\":[\"nn1\",\"nn2\"]}]");
      assertEquals(BlackListingFailoverProxyProvider.class, delegate(adaptive, uri).getClass());
    } finally {
      cluster.shutdown();
    }
  }

  /**
   * Turns checked exceptions into RuntimeException so the provider can be built inside the waitFor
   * lambda.
   */
  private static CachedNNFailoverProxyProvider<?> provider0(Configuration conf, URI uri) {
    try {
      return provider(conf, uri, CachedNNFailoverProxyProvider.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the adaptive provider's private provider field by reflection, since the test needs the
   * delegate it picked.
   */
  private static Object delegate(Object adaptive) throws Exception {
    Field field = AdaptiveFailoverProxyProvider.class.getDeclaredField("provider");
    field.setAccessible(true);
    return field.get(adaptive);
  }

  private static Object delegate(Configuration conf, URI uri) throws Exception {
    return delegate(provider(conf, uri, AdaptiveFailoverProxyProvider.class));
  }

  /**
   * The client's namenode object is a java.lang.reflect.Proxy whose handler is a
   * RetryInvocationHandler. Its proxy provider is the adaptive one, and that provider's delegate
   * must be an ObserverReadProxyProvider, or the cast fails.
   */
  private static boolean sentTo(DistributedFileSystem dfs, MiniDFSCluster cluster, int nn) throws Exception {
    Object adaptive = ((RetryInvocationHandler<?>) Proxy.getInvocationHandler(
        dfs.getClient().getNamenode())).getProxyProvider();
    ObserverReadProxyProvider<?> observer = (ObserverReadProxyProvider<?>) delegate(adaptive);
    return observer.getLastProxy().proxyInfo.equals(address(cluster, nn));
  }

  @Test
  public void testAdaptiveReadsFromObserver() throws Exception {
    Configuration conf = new HdfsConfiguration();
    // Turns on the NameNode state context, which HDFS observer reads need.
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_STATE_CONTEXT_ENABLED_KEY, true);
    // Asks for one observer and no DataNodes, so index 0 is active and index 2 is the observer
    // that sentTo checks below.
    MiniQJMHACluster qjm = HATestUtil.setUpObserverCluster(conf, 1, 0, true);
    try {
      MiniDFSCluster cluster = qjm.getDfsCluster();
      Configuration client = new Configuration(conf);
      HATestUtil.setupHAConfiguration(cluster, client, 0, AdaptiveFailoverProxyProvider.class);
      String ns = HATestUtil.getLogicalHostname(cluster);
      // The mapping lists three role instances for the nameservice, which leads the adaptive
      // provider to choose the observer read delegate that sentTo casts to.
      client.set(AdaptiveFailoverProxyProvider.DFS_NAMESERVICES_MAPPINGS_KEY,
          "[{\"name\":\"" + ns + "\",\"roleInstances\":[\"nn1\",\"nn2\",\"nn3+\"]}]");
      client.setBoolean("fs.hdfs.impl.disable.cache", true);
      try (DistributedFileSystem dfs = (DistributedFileSystem) FileSystem.get(HATestUtil.getLogicalUri(cluster), client)) {
        assertTrue(dfs.mkdirs(new Path("/obs")));
        // A write must go to the active NameNode, index 0.
        assertTrue(sentTo(dfs, cluster, 0));
        // msync brings the client's state up to the active's before the read, so the observer can
        // serve the getFileStatus that follows.
        dfs.getClient().msync();
        dfs.getFileStatus(new Path("/obs"));
        assertTrue(sentTo(dfs, cluster, 2));
      }
    } finally {
      qjm.shutdown();
    }
  }
}
