/*
 * Covers the priority call lane of the IPC layer. CallQueueUtil decides from the nameservice,
 * observer ids and local NameNode id whether the lane is on, and which method names it treats as
 * high priority. PriorityDecayRpcScheduler gives high calls level 0 and moves regular decay levels
 * up by one. PriorityCallQueue hands high calls out before regular ones. Server calls are Mockito
 * mocks of Server$RpcCall, with the protobuf request field set by reflection so the method name
 * can be read from the header. One test also runs a real NameNode with this queue and scheduler
 * and two handler threads.
 */
package org.apache.hadoop.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.ipc.ProtobufRpcEngine.RpcProtobufRequest;
import org.apache.hadoop.ipc.protobuf.ProtobufRpcEngineProtos.RequestHeaderProto;
import org.apache.hadoop.net.ServerSocketUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Test;

/**
 * The priority call queue and scheduler: on a NameNode's RPC server, and on server calls that
 * carry a protobuf request header.
 */
public class TestPriorityCallQueue {

  /**
   * Builds a config for nameservice ns1 with the given observer ids and local id nn1. Per
   * testLaneSwitch, the lane is off when nn1 is itself listed as an observer.
   */
  private static Configuration laneOn(String... observers) {
    Configuration conf = new Configuration(false);
    conf.set(CallQueueUtil.DFS_CURRENT_NAMESERVICE, "ns1");
    conf.set(CallQueueUtil.DFS_NAMENODE_OBSERVER_IDS_PREFIX + "ns1", String.join(",", observers));
    conf.set("dfs.ha.namenode.id", "nn1");
    return conf;
  }

  /** A server call of {@code user} whose request header names {@code method}. */
  private static Schedulable call(String method, String user, int level) throws Exception {
    // Loads the nested class by its binary name, then mocks it, so no server or connection is
    // needed.
    Class<?> rpcCallClass = Class.forName("org.apache.hadoop.ipc.Server$RpcCall");
    Schedulable call = (Schedulable) mock(rpcCallClass);
    // A mock's constructor never runs, so rpcRequest is filled in by reflection.
    Field request = rpcCallClass.getDeclaredField("rpcRequest");
    request.setAccessible(true);
    // Protocol name and client version are required fields of this proto2 message, so build()
    // fails without them even though only the method name is of interest.
    RequestHeaderProto header = RequestHeaderProto.newBuilder().setMethodName(method)
        .setDeclaringClassProtocolName("p").setClientProtocolVersion(1).build();
    // The same header message serves as both the request header and the payload.
    request.set(call, new RpcProtobufRequest(header, header));
    when(call.getUserGroupInformation()).thenReturn(UserGroupInformation.createRemoteUser(user));
    when(call.getPriorityLevel()).thenReturn(level);
    return call;
  }

  /**
   * Records a 3 ms processing time, giving each response a nonzero cost for the decay scheduler.
   */
  private static ProcessingDetails details() {
    ProcessingDetails details = new ProcessingDetails(TimeUnit.MILLISECONDS);
    details.set(ProcessingDetails.Timing.PROCESSING, 3, TimeUnit.MILLISECONDS);
    return details;
  }

  @Test(timeout = 60000)
  public void testNameNodeAnswersEveryCallWithTwoHandlers() throws Exception {
    // A free port is fixed up front because call queue and scheduler keys are scoped as
    // ipc.<port>.
    int port = ServerSocketUtil.getPort(0, 10);
    Configuration conf = new HdfsConfiguration();
    conf.set("ipc." + port + ".callqueue.impl", PriorityCallQueue.class.getName());
    conf.set("ipc." + port + ".scheduler.impl", PriorityDecayRpcScheduler.class.getName());
    conf.set(CallQueueUtil.DFS_CURRENT_NAMESERVICE, "ns1");
    conf.set(CallQueueUtil.DFS_NAMENODE_OBSERVER_IDS_PREFIX + "ns1", "nn9");
    // With just two handler threads, any call left unanswered would stall the loop below until the
    // 60 s timeout fails the test.
    conf.setInt(DFSConfigKeys.DFS_NAMENODE_HANDLER_COUNT_KEY, 2);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(0).nameNodePort(port).build();
    try {
      cluster.waitActive();
      DistributedFileSystem fs = cluster.getFileSystem();
      for (int i = 0; i < 20; i++) {
        assertTrue(fs.getFileStatus(new Path("/")).isDirectory());
        fs.getClient().getNamenode().msync();
      }
      int handlers = 0;
      // Counts handler threads by name prefix and port suffix, so handlers of other servers in
      // this JVM are left out.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().startsWith("IPC Server handler") && t.getName().endsWith("port " + port)) {
          handlers++;
        }
      }
      assertEquals(2, handlers);
    } finally {
      cluster.shutdown();
    }
  }

  @Test
  public void testLaneSwitch() throws Exception {
    assertTrue(new CallQueueUtil(new Configuration(false)).isDisabled());
    assertTrue(new CallQueueUtil(laneOn("nn1", "nn2")).isDisabled());

    Configuration conf = laneOn("nn2");
    // The space before getFileInfo shows that entries are trimmed after splitting on commas.
    conf.set(CallQueueUtil.IPC_CALL_QUEUE_HIGH_PRIORITY_METHODS_KEY, "msync, getFileInfo");
    CallQueueUtil util = new CallQueueUtil(conf);
    assertFalse(util.isDisabled());
    assertTrue(util.isHighPriorityMethods(call("getFileInfo", "u", 0)));
    assertTrue(util.isHighPriorityMethods(call("msync", "u", 0)));
    assertFalse(util.isHighPriorityMethods(call("mkdirs", "u", 0)));
  }

  @Test
  public void testLevelsAndResponseTimes() throws Exception {
    Configuration conf = laneOn("nn2");
    // A 50 ms decay period makes levels refresh fast enough for the waitFor below.
    conf.setLong("ipc.levels.decay-scheduler.period-ms", 50);
    PriorityDecayRpcScheduler scheduler = new PriorityDecayRpcScheduler(4, "ipc.levels", conf);
    try {
      // msync gets level 0 although no method list is set. A regular call with decay level 0 gets
      // level 1, because level 0 is kept for the high lane.
      assertEquals(0, scheduler.getPriorityLevel(call("msync", "heavy", 0)));
      final Schedulable heavy = call("mkdirs", "heavy", 1);
      assertEquals(1, scheduler.getPriorityLevel(heavy));
      // All the cost is one user's: its decay level becomes 3, shifted to 4 and capped at 3.
      for (int i = 0; i < 10; i++) {
        // Ten 3 ms responses, all charged to user heavy, make that user carry the whole cost.
        scheduler.addResponseTime("mkdirs", heavy, details());
      }
      GenericTestUtils.waitFor(() -> scheduler.getPriorityLevel(heavy) == 3, 20, 10000);
      // Recording a response time for a high-lane call must not throw.
      scheduler.addResponseTime("msync", call("msync", "heavy", 0), details());
    } finally {
      scheduler.stop();
    }

    // An empty config leaves the lane off, so a regular call stays at decay level 0 with no shift.
    PriorityDecayRpcScheduler plain = new PriorityDecayRpcScheduler(4, "ipc.plain",
        new Configuration(false));
    try {
      Schedulable c = call("mkdirs", "u", 0);
      assertEquals(0, plain.getPriorityLevel(c));
      plain.addResponseTime("mkdirs", c, details());
    } finally {
      plain.stop();
    }
  }

  @Test
  public void testMsyncIsQueuedHighAndHandedOutFirst() throws Exception {
    Configuration conf = laneOn("nn2");
    // With factor 1.0 the high call is polled first even though the regular one was offered before
    // it.
    conf.setFloat(PriorityCallQueue.IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_KEY, 1.0f);
    // Four levels, capacity 100, namespace ipc.q.
    PriorityCallQueue<Schedulable> queue = new PriorityCallQueue<>(4, 100, "ipc.q", conf);
    Schedulable normal = call("getFileInfo", "u", 1);
    Schedulable msync = call("msync", "u", 0);
    assertTrue(queue.offer(normal));
    assertTrue(queue.offer(msync));
    assertSame(msync, queue.poll(1, TimeUnit.SECONDS));
    assertSame(normal, queue.poll(1, TimeUnit.SECONDS));

    // A handler's take returns a high call while the low queue stays empty.
    conf.setFloat(PriorityCallQueue.IPC_CALL_QUEUE_HIGH_PRIORITY_FACTOR_KEY, 0f);
    PriorityCallQueue<Schedulable> lowFirst = new PriorityCallQueue<>(4, 100, "ipc.q", conf);
    assertTrue(lowFirst.offer(msync));
    ExecutorService handler = Executors.newSingleThreadExecutor();
    try {
      // take runs on its own thread and is bounded by the 10 s get, so a take stuck on the empty
      // low queue fails the test instead of hanging it.
      assertSame(msync, handler.submit(lowFirst::take).get(10, TimeUnit.SECONDS));
    } finally {
      // shutdownNow interrupts the handler thread if take is still blocked.
      handler.shutdownNow();
    }
  }
}
