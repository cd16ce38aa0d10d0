/*
 * Extends the ZooKeeper state store so that, on restart, applications that had not finished are
 * recovered first and all other applications are loaded on a background thread. While async
 * fetching is on, every stored application gets a marker child under an incomplete-apps znode, and
 * the marker is removed when the application reaches a completed state. A commit znode, written
 * only after a full synchronous load has rebuilt those markers, lets the next start take the async
 * path. The split-layout map of the parent class is read by reflection, and several of its private
 * loaders are invoked the same way.
 */
package org.apache.hadoop.yarn.server.resourcemanager.recovery;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.curator.ZKCuratorManager;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.event.Dispatcher;
import org.apache.hadoop.yarn.exceptions.YarnRuntimeException;
import org.apache.hadoop.yarn.proto.BCYarnServerResourceManagerRecoveryProtos;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerRecoveryProtos;
import org.apache.hadoop.yarn.proto.translate.BCYarnServerResourceManagerRecoveryProtosTranslator;
import org.apache.hadoop.yarn.server.resourcemanager.AsyncAppsResourceManager;
import org.apache.hadoop.yarn.server.resourcemanager.AsyncRmAppsHandler;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerAsync;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppManagerEventAsync;
import org.apache.hadoop.yarn.server.resourcemanager.RMAppsHandler;
import org.apache.hadoop.yarn.server.resourcemanager.RMContextImpl;
import org.apache.hadoop.yarn.server.resourcemanager.RMFatalEvent;
import org.apache.hadoop.yarn.server.resourcemanager.RMFatalEventType;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.ApplicationStateData;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.impl.pb.ApplicationAttemptStateDataPBImpl;
import org.apache.hadoop.yarn.server.resourcemanager.recovery.records.impl.pb.ApplicationStateDataPBImpl;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMAppState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spark_project.guava.annotations.VisibleForTesting;
import org.spark_project.guava.collect.Iterables;
import org.spark_project.guava.util.concurrent.ThreadFactoryBuilder;

public class AsyncZKRMStateStore extends ZKRMStateStore {
  private static final Logger LOG =
      LoggerFactory.getLogger(AsyncZKRMStateStore.class);
  /**
   * Name of the child of the store root that holds one marker znode per application not yet
   * finished, killed or failed.
   */
  private static final String RM_APP_INCOMPLETE = "INCOMPLETE_APPS_ROOT";
  /**
   * Name of the marker znode that shows the incomplete-apps children were fully written;
   * startInternal checks it to decide whether async loading may be used.
   */
  private static final String COMMIT_NODE = "COMMIT";
  private String zkRootNodePath;
  private String rmAppRoot;
  private boolean zkFetchAppsAsync;
  /**
   * Set only in startInternal, and only when both the incomplete-apps path and the commit node
   * already exist; loadState and loadRMAppState read it.
   */
  private boolean loadAppsAsynchronously = false;
  /**
   * Configured split index for app znodes, kept in the range 0 to ZK_APPID_NODE_SPLIT_INDEX_MAX;
   * the hierarchy root for this index is never pruned.
   */
  private int appIdNodeSplitIndex = 0;
  private static final int ZK_APPID_NODE_SPLIT_INDEX_MAX = 4;
  private ZKCuratorManager zkCuratorManager;
  private String zkAppIncompletePath;
  private String commitNode;
  private int asyncNoOfThreads;
  /** ZKRMStateStore's own (private) map of app root paths by split index, read after its init. */
  private Map<Integer, String> rmAppRootHierarchies;
  
  @Override
  @SuppressWarnings("unchecked")
  public synchronized void initInternal(Configuration conf) throws IOException, NoSuchAlgorithmException {
    // The parent init must run first because it fills the private map that the reflective read
    // below picks up; reading it earlier would give null or an empty map.
    super.initInternal(conf);
    try {
      Field field = ZKRMStateStore.class.getDeclaredField("rmAppRootHierarchies");
      field.setAccessible(true);
      // Field.get returns the parent's own map object, so later removals from rmAppRootHierarchies
      // here also change what the parent sees.
      rmAppRootHierarchies = (Map<Integer, String>) field.get(this);
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
    zkFetchAppsAsync = conf.getBoolean(
        YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH,
        YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH_DEFAULT);
    asyncNoOfThreads = getNumOfAsyncThreads(conf);
    znodeWorkingPath =
        conf.get(YarnConfiguration.ZK_RM_STATE_STORE_PARENT_PATH,
            YarnConfiguration.DEFAULT_ZK_RM_STATE_STORE_PARENT_PATH);
    zkRootNodePath = getNodePath(znodeWorkingPath, ROOT_ZNODE_NAME);
    rmAppRoot = getNodePath(zkRootNodePath, RM_APP_ROOT);
    appIdNodeSplitIndex = conf.getInt(
        YarnConfiguration.ZK_APPID_NODE_SPLIT_INDEX,
        YarnConfiguration.DEFAULT_ZK_APPID_NODE_SPLIT_INDEX);
    // Out-of-range values fall back to the default, so the loops over 0 to
    // ZK_APPID_NODE_SPLIT_INDEX_MAX always include this index.
    if (appIdNodeSplitIndex < 0 ||
        appIdNodeSplitIndex > ZK_APPID_NODE_SPLIT_INDEX_MAX) {
      LOG.info("Invalid value {} for config {} specified. Resetting it to {}",
          appIdNodeSplitIndex, YarnConfiguration.ZK_APPID_NODE_SPLIT_INDEX,
          YarnConfiguration.DEFAULT_ZK_APPID_NODE_SPLIT_INDEX);
      appIdNodeSplitIndex = YarnConfiguration.DEFAULT_ZK_APPID_NODE_SPLIT_INDEX;
    }
    // Reuses the curator manager the ResourceManager already holds and only creates and starts a
    // new one when none exists.
    zkCuratorManager = resourceManager.getZKManager();
    if(zkCuratorManager == null) {
      zkCuratorManager = resourceManager.createAndStartZKManager(conf);
    }
    zkAppIncompletePath = getNodePath(zkRootNodePath, RM_APP_INCOMPLETE);
    commitNode = getNodePath(zkRootNodePath, COMMIT_NODE);
  }

  /** Calls ZKRMStateStore's private method of that name on this store. */
  private Object callZKRMStateStore(String name, Class<?>[] types, Object... args)
      throws Exception {
    Method method = ZKRMStateStore.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    try {
      // Unwrapping InvocationTargetException makes callers see the same exception the parent
      // method threw, not the reflection wrapper.
      return method.invoke(this, args);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  private void loadRMDTSecretManagerState(RMState rmState) throws Exception {
    callZKRMStateStore("loadRMDTSecretManagerState", new Class<?>[] {RMState.class}, rmState);
  }

  private void loadAMRMTokenSecretManagerState(RMState rmState) throws Exception {
    callZKRMStateStore("loadAMRMTokenSecretManagerState", new Class<?>[] {RMState.class}, rmState);
  }

  private void loadReservationSystemState(RMState rmState) throws Exception {
    callZKRMStateStore("loadReservationSystemState", new Class<?>[] {RMState.class}, rmState);
  }

  private String getLeafZnodePath(String appId, String rootNode, int splitIndex,
      boolean createParentIfNotExists) throws Exception {
    return (String) callZKRMStateStore("getLeafZnodePath",
        new Class<?>[] {String.class, String.class, int.class, boolean.class},
        appId, rootNode, splitIndex, createParentIfNotExists);
  }

  public static int getNumOfAsyncThreads(Configuration conf) {
    int threadsNum = conf.getInt(
        YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH_THREADS,
        YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH_THREADS_DEFAULT);
    // The result sizes a fixed thread pool and is the divisor for the partition size, so any value
    // below 1 is replaced with the configured default.
    if (threadsNum < 1) {
      LOG.warn("Async loading thread count lesser than lower " +
              "threshold 1 : resetting to 20");
      threadsNum = YarnPluginConfiguration.RM_ZK_STATE_STORE_ASYNC_FETCH_THREADS_DEFAULT;
    }
    return threadsNum;
  }

  @Override
  public synchronized void startInternal() throws Exception {
    super.startInternal();
    if (zkFetchAppsAsync) {
      // If markers exist without a commit node, the last full load stopped before committing; the
      // stale markers are deleted so the next full load rebuilds them from scratch.
      boolean incompletePathExists = exists(zkAppIncompletePath);
      if (incompletePathExists && exists(commitNode)) {
        LOG.info("call loadapps Asynchronously");
        loadAppsAsynchronously = true;
      } else if (incompletePathExists){
        delete(zkAppIncompletePath);
      }
      create(zkAppIncompletePath);
    } else {
      // With async fetching off, the markers are no longer kept current on store and update, so
      // both the commit node and the incomplete path are removed; otherwise a later restart with
      // the flag on could trust them.
      if (exists(commitNode)) {
        LOG.info("Cleanup the Commit Node as asyc fetching is disabled");
        delete(commitNode);
      }
      if (exists(zkAppIncompletePath)) {
        LOG.info("Cleanup the App IncompletePath as asyc fetching is disabled");
        delete(zkAppIncompletePath);
      }
    }
  }

  /**
   * Load the state of all incomplete apps at RM startup
   */
  public RMState loadIncompleteApps(RMStateAsync rmState) throws Exception {
    loadRMIncompleteAppState(rmState);
    // Token and reservation state are loaded into the same object after the applications, and that
    // object is returned.
    return loadAMRTokenAndReservationState(rmState);
  }

  /**
   * Load the state of all existing apps at RM startup when async loading is disabled
   */
  public RMState loadStateOfRMApps(RMStateAsync rmState) throws Exception {
    loadRMAppState(rmState);
    return loadAMRTokenAndReservationState(rmState);
  }

  @Override
  public synchronized void updateApplicationStateInternal(ApplicationId appId,
      ApplicationStateData appStateDataPB) throws Exception {
    super.updateApplicationStateInternal(appId, appStateDataPB);

    // A marker is deleted only once the new state is FINISHED, KILLED or FAILED, so the incomplete
    // set keeps every application that can still run.
    if (zkFetchAppsAsync && isCompletedApp(appStateDataPB.getState())) {
      String incompleteNodeUpdatePath = getNodePath(zkAppIncompletePath,
          appId.toString());
      delete(incompleteNodeUpdatePath);
      LOG.info("appId :{} is delete from {}", appId.toString(), zkAppIncompletePath);
    }
  }

  @Override
  public synchronized void storeApplicationStateInternal(ApplicationId appId,
      ApplicationStateData appStateDataPB) throws Exception {
    super.storeApplicationStateInternal(appId, appStateDataPB);

    if (zkFetchAppsAsync) {
      String incompleteNodeCreatePath = getNodePath(zkAppIncompletePath,
          appId.toString());
      // Runs after the parent has stored the app, so a marker is only added for an application
      // whose state was written first.
      create(incompleteNodeCreatePath);
      LOG.info("AppId :{} has been created on {}", appId.toString(), zkAppIncompletePath);
    }
  }

  private synchronized void loadRMAppState(RMStateAsync rmState) throws Exception {
    // True when async fetching is on but this start could not use it; the full load then also
    // collects unfinished apps and rebuilds the markers and commit node for the next start.
    boolean requiresIncompleteAppsUpdate = zkFetchAppsAsync && !ifLoadAsynchronously();
    for (int splitIndex = 0; splitIndex <= ZK_APPID_NODE_SPLIT_INDEX_MAX; splitIndex++) {
      String appRoot = rmAppRootHierarchies.get(splitIndex);
      if (appRoot != null) {
        List<String> childNodes = getChildren(appRoot);
        boolean appNodeFound = false;
        for (String childNode : childNodes) {
          boolean isFound = isLoadAppsSuccess(appRoot, splitIndex, rmState,childNode, requiresIncompleteAppsUpdate);
          if (!appNodeFound) {
            appNodeFound = isFound;
          }
        } // end of children loop.
        // A hierarchy root with no application under it is dropped, except the configured split
        // index, so later lookups skip empty layouts.
        if (splitIndex != appIdNodeSplitIndex && !appNodeFound) {
          rmAppRootHierarchies.remove(splitIndex);
        }
      }
    } // end of loading all apps.
    // Markers are written before the commit node; if the process stops in between, the commit node
    // is absent and startInternal deletes the partial markers on the next start.
    if (requiresIncompleteAppsUpdate) {
      for (ApplicationId appId : rmState.incompleteApps) {
        zkCuratorManager
            .createRootDirRecursively(zkAppIncompletePath + "/" + appId
                .toString());
      }
      create(commitNode);
    }
  }

  @SuppressFBWarnings("URF_UNREAD_FIELD")
  public static class RMSateAsync extends RMState{
  }

  private RMState loadAMRTokenAndReservationState(RMState rmState)
      throws Exception {
    loadAMRMTokenSecretManagerState(rmState);
    loadReservationSystemState(rmState);
    return rmState;
  }

  private boolean ifLoadAsynchronously() {
    return loadAppsAsynchronously;
  }

  @VisibleForTesting
  protected void setLoadAsynchronously(boolean flag) {
    this.loadAppsAsynchronously = flag;
  }

  @VisibleForTesting
  protected void setZkFetchAppsAsync(boolean flag) {
    this.zkFetchAppsAsync = flag;
  }

  public synchronized RMState loadState() throws Exception {
    // Created as RMStateAsync so that the casts in both branches below succeed.
    RMState loadApps = new RMStateAsync();
    loadRMDTSecretManagerState(loadApps);
    RMContextImpl rmContext = (RMContextImpl) resourceManager.getRMContext();
    // Only an AsyncAppsResourceManager supplies an apps handler; for any other manager the handler
    // is null and the instanceof check below sends control to the full synchronous load.
    RMAppsHandler handler = resourceManager instanceof AsyncAppsResourceManager
        ? ((AsyncAppsResourceManager) resourceManager).getRMAppsHandler() : null;
    if (zkFetchAppsAsync && ifLoadAsynchronously() && handler instanceof AsyncRmAppsHandler) {
     AsyncRmAppsHandler asyncRmAppsHandler =(AsyncRmAppsHandler) handler;
      LOG.info("Appanager handler is {}", asyncRmAppsHandler);
      // Recovery is marked incomplete before the background load starts; the background thread's
      // finally block sets it back to true.
      asyncRmAppsHandler.setRMAppsRecoveryCompleted(false);
      LOG.info("Async loading for RM apps will be attempted, loading " +
              "incomplete apps first");
      // Only apps named under the incomplete path are loaded here, and the returned state holds
      // only them until the background thread dispatches the rest.
      loadApps = loadIncompleteApps((RMStateAsync) loadApps);
      LOG.info("Async loading for RM apps will be attempted, loading " +
              "incomplete apps finished");
      loadRemainingAppsInAsyncThread(getConfig(), loadApps,
          (RMAppManagerAsync) asyncRmAppsHandler.getRMAppManager(), rmContext,
          asyncRmAppsHandler);
    } else {
      LOG.info("zkFetchAppsAsync:{} ifLoadAsynchronously:{} handler type : {}" +
              ", will use the normal app load", zkFetchAppsAsync,
          ifLoadAsynchronously(), handler);
      loadApps = loadStateOfRMApps((RMStateAsync) loadApps);
    }
    return loadApps;
  }

  private List<String> getAppsList(String path) throws Exception {
    return getChildren(path);
  }

  /**
   * Returns every application id string across all split layouts, rebuilt from parent and leaf
   * znode names, and prunes empty layouts as loadRMAppState does.
   */
  public List<String> getAllApps() throws Exception {
    List<String> allApps = new ArrayList<>();
    for (int splitIndex = 0; splitIndex <= ZK_APPID_NODE_SPLIT_INDEX_MAX; splitIndex++) {
      String appRoot = rmAppRootHierarchies.get(splitIndex);
      if (appRoot != null) {
        List<String> childNodes = getChildren(appRoot);
        boolean appNodeFound = false;
        for (String childNodeName : childNodes) {
          if (childNodeName.startsWith(ApplicationId.appIdStrPrefix)) {
            appNodeFound = true;
            // At split index 0 a child name is a full app id; at higher indexes a child is the id
            // without its last splitIndex characters, and its children hold the remaining
            // characters.
            if (splitIndex == 0) {
              allApps.add(childNodeName);
            } else {
              String parentNodePath = getNodePath(appRoot, childNodeName);
              List<String> leafNodes = getChildren(parentNodePath);
              for (String leafNodeName : leafNodes) {
                allApps.add(childNodeName + leafNodeName);
              }
            }
          } else {
            if (!childNodeName.equals(RM_APP_ROOT_HIERARCHIES)) {
              LOG.debug("Unknown child node with name under"
                  + " {}", childNodeName, appRoot);
            }
          }
        } // end of children loop.
        if (splitIndex != appIdNodeSplitIndex && !appNodeFound) {
          rmAppRootHierarchies.remove(splitIndex);
        }
      }
    } // end of loading all apps.
    return  allApps;
  }

  /**
   * Removes the string form of each id from appsList; List.remove drops only the first match and
   * quietly skips ids that are not present.
   */
  private void removeFromList(List<String> appsList,  Set<ApplicationId> listOfApps) {
    Iterator<ApplicationId> iterator = listOfApps.iterator();
    while(iterator.hasNext()) {
      ApplicationId appId = iterator.next();
      appsList.remove(appId.toString());
      LOG.info("{} : is remove from the list", appId.toString());
    }
  }

  /**
   * Loads one slice of app ids. The constructor used picks the mode: without a dispatcher the
   * slice is loaded into the given state as incomplete apps; with one, each loaded app is sent as
   * a recovery event and a fresh state is returned.
   */
  class AppsLoader implements Callable<RMStateStore.RMState> {
    List<String> listOfAppsToLoad = null;
    RMStateAsync completeRMState = null;
    Dispatcher dispatcher =null;
    AppsLoader(RMStateAsync rmState, List<String> loadIncompleteApps) {
      this.listOfAppsToLoad = loadIncompleteApps;
      this.completeRMState = rmState;
    }

    AppsLoader(List<String> loadIncompleteApps, Dispatcher dispatcher) {
      this.listOfAppsToLoad = loadIncompleteApps;
      this.dispatcher = dispatcher;
    }

    @Override
    public RMStateStore.RMState call() throws Exception {
      try {
        if (null ==  dispatcher) {
         // storeRunningApp is false, so this load never adds to incompleteApps; the ids were
         // already taken from the marker znodes.
         loadRMApps(completeRMState, listOfAppsToLoad,false);
          LOG.info("Loading of Incomplete for RM apps completed");
          return completeRMState;
        } else {
          RMStateAsync rmStateAsync = new RMStateAsync();
          loadFinishedAppsAsync(rmStateAsync, listOfAppsToLoad, this.dispatcher);
          LOG.info("Async loading for RM apps completed");
          return rmStateAsync;
        }
      } catch (Exception e) {
        LOG.error("Error recovering applications", e);
        throw e;
      }
    }
  }

  private void loadRemainingAppsInAsyncThread(Configuration conf, RMState loadIncompleteApps, RMAppManagerAsync rmAppManager, RMContextImpl rmContext, AsyncRmAppsHandler handler) {
    // Runs on its own thread so loadState can return once the incomplete apps are loaded, while
    // the remaining apps are recovered later.
    Thread thread = new Thread("Async state store loader") {
      public void run() {
        int asyncNumOfThreads= getNumOfAsyncThreads(conf);
        // Ids already loaded as incomplete apps are the keys of that state's app map, and are
        // later removed from the full list so they are not dispatched twice.
        Set<ApplicationId> listOfApps = loadIncompleteApps.appState.keySet();
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("Async-StoreLoader-thread-%d").build();
        ExecutorService executor = Executors.newFixedThreadPool(asyncNumOfThreads, namedThreadFactory);
        LOG.info("Incomplete apps recovery async dispatcher");
        AsyncDispatcher dispatcher =
            new AsyncDispatcher("Incomplete apps recovery async dispatcher");
        try {
          dispatcher.init(conf);
          // Each recovered-app event is handed to the app manager's handleAsyncRecovered method on
          // the dispatcher's own thread.
          dispatcher.register(RMAppManagerEventAsync.Type.class,
              event -> rmAppManager.handleAsyncRecovered((RMAppManagerEventAsync) event));
          // With drain-on-stop set, stopping the dispatcher in finally lets events already queued
          // by the loaders be handled first.
          dispatcher.setDrainEventsOnStop();
          dispatcher.start();
          List<String> appsList = getAllApps();
          if (appsList.size() < 1) {
            return;
          }

          // remove the incompleteApp from the appsList
          removeFromList(appsList, listOfApps);
          if (appsList.size() < 1) {
            return;
          }
          // Ceiling division so all apps fit in at most asyncNumOfThreads slices; for example 10
          // apps and 4 threads give 10/4 = 2 plus 1 = 3 per slice, so slices of 3, 3, 3 and 1.
          int numAppsInEachSplit = appsList.size() / asyncNumOfThreads +
                  (appsList.size() % asyncNumOfThreads == 0 ? 0 : 1);
          Iterable<List<String>> partitions = Iterables.
              partition(appsList, numAppsInEachSplit);
          Iterator<List<String>> iterator = partitions.iterator();
          List<Future<RMStateStore.RMState>> futureList = new ArrayList<>();
          while (iterator.hasNext()) {
            AppsLoader asyncLoaderCallable = new AppsLoader(iterator.next(), dispatcher);
            futureList.add(executor.submit(asyncLoaderCallable));
          }
          // Waiting on every future makes the first loader failure surface here as an exception
          // before recovery is marked complete.
          for (Future<RMStateStore.RMState> future : futureList) {
            future.get();
          }
        } catch (Exception e) {
          LOG.error("Error in Async Loader Thread for completed apps",e);
          // A load failure is reported to the ResourceManager as a fatal state-store event instead
          // of being rethrown, since no caller waits on this thread.
          rmContext.getDispatcher().getEventHandler().handle(new RMFatalEvent(RMFatalEventType.STATE_STORE_OP_FAILED, e));
          return;
        } finally {
          executor.shutdown();
          dispatcher.stop();
          handler.setRMAppsRecoveryCompleted(true);
        }
      }
    };
    LOG.info("Async loading for RM completed apps starting");
    thread.start();
  }

  public void loadFinishedAppsAsync(RMStateAsync rmState,
      List<String> finishedAppIds, Dispatcher dispatcher) throws Exception {
    for(String applicationId : finishedAppIds) {
      // Each event carries a state of its own, so the dispatcher never reads a map this loop
      // still fills.
      RMStateAsync appRMState = new RMStateAsync();
      // The layout of a finished app is not known, so the split index is probed first; the result
      // then selects the hierarchy root to read from.
      int splitIndex = getAlternateAppPath(applicationId);
      String appRoot = rmAppRootHierarchies.get(splitIndex);
      ApplicationId appId = loadApp(appRoot, splitIndex, appRMState, applicationId, false);
      if (appId != null) {
        // The per-app state is also merged into the loader's own result state.
        rmState.loadFromRMStateAsync(appRMState);
        dispatcher.getEventHandler().handle(new RMAppManagerEventAsync(appId, RMAppManagerEventAsync.Type.APP_ASYNC_RECOVERED, appRMState));
        LOG.info("{} is loaded as a finished App", appId);
      }
    }
  }

  /**
   * Returns the first non-zero split index whose leaf znode for this id exists, checked without
   * creating parents; if none matches, the flat layout at index 0 is assumed.
   */
  private int getAlternateAppPath(String appId) throws Exception {
    for (Map.Entry<Integer, String> entry : rmAppRootHierarchies.entrySet()) {
      int splitIndex = entry.getKey();
      if (splitIndex != 0) {
        String alternatePath = getLeafZnodePath(appId, entry.getValue(), splitIndex, false);
        if (exists(alternatePath)) {
          return splitIndex;
        }
      }
    }
    return 0;
  }

  /**
   * Tries each id against every layout that has a root; an id is loaded from a layout only when
   * its parent znode exists there.
   */
  private void loadRMApps(RMStateAsync rmState,  List<String> applicationIds, boolean storeRunningApp) throws Exception {
    for (int splitIndex = 0; splitIndex <= ZK_APPID_NODE_SPLIT_INDEX_MAX;
         splitIndex++) {
      String appRoot = rmAppRootHierarchies.get(splitIndex);
      if (appRoot == null) {
        continue;
      }
      for(String applicationId: applicationIds) {

        // Strips the last splitIndex characters to get the parent node name; at index 0 this is
        // the whole id.
        String appPath = applicationId.substring(0, applicationId.length() - splitIndex);
        if (!zkCuratorManager.exists(getNodePath(appRoot,appPath))) {
          continue;
        } else {
          loadApp(appRoot,splitIndex, rmState, applicationId, storeRunningApp);
          LOG.info("Incomplete app:{} is loaded", applicationId);
        }
      } // end of children loop.

    } // end of loading all apps.
  }

  /**
   * Returns true when the child names at least one application: at index 0 any child with the app
   * id prefix, at higher indexes only if the parent has at least one leaf. Load failures are
   * logged and do not change the result.
   */
  private boolean isLoadAppsSuccess(String appRoot, int splitIndex, RMStateAsync rmState, String childNodeName, boolean storeRunningApp) throws Exception {
    boolean appFound = false;
    List<ApplicationId> applicationIds = new ArrayList<>();
    if (childNodeName.startsWith(ApplicationId.appIdStrPrefix)) {
      if (splitIndex == 0) {
        try {
          loadRMAppStateFromAppNode(storeRunningApp, rmState, getNodePath(appRoot, childNodeName),
              childNodeName);
        } catch (YarnRuntimeException | InvalidProtocolBufferException ex) {
          // Continuing when one application fails to load
          LOG.error("Loading of application {} failed with", childNodeName, ex);
        } catch (Exception ex) {
          LOG.error("Loading of application {} failed with", childNodeName, ex);
        }
        applicationIds.add(ApplicationId.fromString(childNodeName));
        LOG.info("Application id is load {}", childNodeName);
        appFound = true;
      } else {
        String parentNodePath = getNodePath(appRoot, childNodeName);
        List<String> leafNodes = getChildren(parentNodePath);
        for (String leafNodeName : leafNodes) {
          // The full id is the parent name followed by the leaf name, for example parent
          // "application_1_00" and leaf "42" give "application_1_0042".
          String appIdStr = childNodeName + leafNodeName;
          try {
            loadRMAppStateFromAppNode(storeRunningApp, rmState, getNodePath(parentNodePath, leafNodeName),
                appIdStr);
          } catch (YarnRuntimeException | InvalidProtocolBufferException ex) {
            // Continuing when one application fails to load
            LOG.error("Loading of application {} failed with", appIdStr, ex);
          } catch (Exception ex) {
            LOG.error("Loading of application {} failed with", appIdStr, ex);
          }
          applicationIds.add(ApplicationId.fromString(appIdStr));
          LOG.info("Application id is load {}", appIdStr);
          if (!appFound) {
            appFound = true;
          }
        }
      }
    } else {
      if (!childNodeName.equals(RM_APP_ROOT_HIERARCHIES)) {
        LOG.debug("Unknown child node with name {} under",
            appRoot);
      }
    }
    return appFound;
  }


  /**
   * Loads the single application named by applicationId and returns its id, or null when the name
   * lacks the app id prefix or no leaf under its parent matches.
   */
  private ApplicationId loadApp(String appRoot, int splitIndex, RMStateAsync rmState, String applicationId, boolean storeRunningApp) throws Exception {
    if (applicationId.startsWith(ApplicationId.appIdStrPrefix)) {
      if (splitIndex == 0) {
        try {
          loadRMAppStateFromAppNode(storeRunningApp, rmState, getNodePath(appRoot, applicationId),
              applicationId);
        } catch (YarnRuntimeException | InvalidProtocolBufferException ex) {
          // Continuing when one application fails to load
          LOG.error("Loading of application {} failed with", applicationId, ex);
        } catch (Exception ex) {
          LOG.error("Loading of application {} failed with", applicationId, ex);
        }
        // The id is returned even when the load above threw and was only logged.
        return ApplicationId.fromString(applicationId);
      } else {
        String parentNodeName = applicationId.substring(0, applicationId.length() - splitIndex);
        String parentNodePath = getNodePath(appRoot, parentNodeName);
        List<String> leafNodes = getChildren(parentNodePath);
        for (String leafNodeName : leafNodes) {
          String appIdStr = parentNodeName + leafNodeName;
          // Only the leaf whose parent-plus-leaf name equals the requested id is loaded, and the
          // loop then returns.
          if (appIdStr.equals(applicationId)) {
            try {
              loadRMAppStateFromAppNode(storeRunningApp, rmState, getNodePath(parentNodePath, leafNodeName),
                  appIdStr);
            } catch (YarnRuntimeException | InvalidProtocolBufferException ex) {
              // Continuing when one application fails to load
              LOG.error("Loading of application {} failed with", appIdStr, ex);
            } catch (Exception ex) {
              LOG.error("Loading of application {} failed with", appIdStr, ex);
            }
            return ApplicationId.fromString(applicationId);
          } // end if of matching application id loop. We will only load one application.
        } // end of loop for child nodes matching the loop state.
      }
    } else {
      if (!applicationId.equals(RM_APP_ROOT_HIERARCHIES)) {
        LOG.debug("Unknown child node with name {} under {}",
            applicationId, appRoot);
      }
    }
    return  null;
  }

  private ApplicationId loadRMAppStateFromAppNode(boolean storeRunningApp,
      RMStateAsync rmState, String appNodePath, String appIdStr) throws Exception {
    byte[] appData = getData(appNodePath);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Loading application from znode: {}", appNodePath);
    }

    ApplicationId appId = ApplicationId.fromString(appIdStr);
    YarnServerResourceManagerRecoveryProtos.ApplicationStateDataProto
        applicationStateDataProto;
    try {
      // Data is parsed in the current format first; on a parse failure it is parsed as the older
      // BC format and translated. If that parse fails too, its exception goes to the caller.
      applicationStateDataProto =
          YarnServerResourceManagerRecoveryProtos.ApplicationStateDataProto
              .parseFrom(appData);
    } catch (InvalidProtocolBufferException e) {
      BCYarnServerResourceManagerRecoveryProtos.BCApplicationStateDataProto
          oldApplicationStateDataProto =
          BCYarnServerResourceManagerRecoveryProtos
              .BCApplicationStateDataProto.parseFrom(appData);
      applicationStateDataProto =
          BCYarnServerResourceManagerRecoveryProtosTranslator
              .getNewApplicationStateDataProtoFromOld(
                  oldApplicationStateDataProto);
    }

    ApplicationStateDataPBImpl appState =
        new ApplicationStateDataPBImpl(applicationStateDataProto);
    // The id from the znode name must match the id inside the stored submission context; a
    // mismatch throws YarnRuntimeException, which the callers log and skip.
    if (!appId.equals(
        appState.getApplicationSubmissionContext().getApplicationId())) {
      throw new YarnRuntimeException("The node name is different from the " +
          "application id");
    }
    // The app state is placed in the map before its attempts are read; the attempts are then added
    // into this same object.
    rmState.appState.put(appId, appState);
    // Only apps not FINISHED, KILLED or FAILED are recorded as incomplete, and only when the
    // caller asks for it.
    if (storeRunningApp && !isCompletedApp(appState.getState())) {
      rmState.incompleteApps.add(appId);
    }
    loadApplicationAttemptState(appState, appNodePath);
    return appId;
  }

  protected void loadApplicationAttemptState(ApplicationStateData appState,
      String appPath) throws Exception {
    List<String> attempts = getChildren(appPath);
    for (String attemptIDStr : attempts) {
      // Only children whose names start with "appattempt" are read as attempts; other children of
      // the app znode are skipped.
      if (attemptIDStr.startsWith("appattempt")) {
        String attemptPath = getNodePath(appPath, attemptIDStr);
        byte[] attemptData = getData(attemptPath);

        YarnServerResourceManagerRecoveryProtos.ApplicationAttemptStateDataProto
            attemptStateDataProto;
        try {
          // Same two-step parse as for the app data: current format, then the older format
          // translated.
          attemptStateDataProto =
              YarnServerResourceManagerRecoveryProtos
                  .ApplicationAttemptStateDataProto.parseFrom(attemptData);
        } catch (InvalidProtocolBufferException e) {
          BCYarnServerResourceManagerRecoveryProtos
              .BCApplicationAttemptStateDataProto oldAttemptStateDataProto =
              BCYarnServerResourceManagerRecoveryProtos
                  .BCApplicationAttemptStateDataProto
                  .parseFrom(attemptData);
          attemptStateDataProto =
              BCYarnServerResourceManagerRecoveryProtosTranslator
                  .getNewApplicationAttemptStateDataProtoFromOld(
                      oldAttemptStateDataProto);
        }

        ApplicationAttemptStateDataPBImpl attemptState =
            new ApplicationAttemptStateDataPBImpl(attemptStateDataProto);

        appState.attempts.put(attemptState.getAttemptId(), attemptState);
      }
    }
    LOG.debug("Done loading applications from ZK state store");
  }

  /**
   * These three states are treated as final; any other state keeps an application in the
   * incomplete set.
   */
  private boolean isCompletedApp(RMAppState state) {
    return state == RMAppState.FINISHED || state == RMAppState.KILLED
        || state == RMAppState.FAILED;
  }

  private void loadRMIncompleteAppState(RMStateAsync rmState) throws Exception {
    // A missing incomplete path leaves rmState without any apps, which is the result of this load
    // step.
    if (!zkCuratorManager.exists(zkAppIncompletePath)) {
      LOG.info("{} is a empty path!", zkAppIncompletePath);
      return;
    }
    List<String> appsList = getAppsList(zkAppIncompletePath);
    if (appsList != null && appsList.size() >= 1) {
      LOG.info("Incomplete Apps begin to load: {}", appsList.toString());

      ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
          .setNameFormat("StoreLoader-thread-%d").build();
      ExecutorService executor = Executors
          .newFixedThreadPool(asyncNoOfThreads, namedThreadFactory);
      try {
        // Same ceiling split as the background load, here with the pool size read at init; for
        // example 8 apps and 4 threads give 2 per slice and four slices.
        int numAppsInEachSplit = appsList.size() / asyncNoOfThreads +
            (appsList.size() % asyncNoOfThreads == 0 ? 0 : 1);
        Iterable<List<String>> partitions = Iterables
            .partition(appsList, numAppsInEachSplit);
        Iterator<List<String>> iterator = partitions.iterator();
        List<Future<RMStateStore.RMState>> futureList = new ArrayList<>();
        while (iterator.hasNext()) {
          // Each loader fills its own RMStateAsync, so no two threads write one map; the results
          // are merged one at a time below, in submission order.
          AppsLoader asyncLoader = new AppsLoader(new RMStateAsync(), iterator.next());
          futureList.add(executor.submit(asyncLoader));

        }

        for (Future<RMStateStore.RMState> future : futureList) {
          RMStateStore.RMState loaderRmState = future.get();
          // A null or other-typed result is logged and skipped so the restart continues.
          if (null != loaderRmState && loaderRmState instanceof RMStateAsync) {
            rmState.loadFromRMStateAsync((RMStateAsync) loaderRmState);
          } else {
            // This should not happen. But added to ensure that it should not block restart process.
            LOG.error("The result {} of one asynLoader is wrong, it will be skip", loaderRmState);
          }
        }
      } catch (Exception e) {
        LOG.error("Error in Loader Thread loading incomplete apps",e);
        throw e;
      } finally {
        // The pool is shut down even on failure, and its threads are not left running after this
        // load.
        executor.shutdown();
      }
    }
  }

  /**
   * Wrapper to RMState class which also contains incompleteAppsList.
   */
  public static class RMStateAsync extends RMState {
    /**
     * Ids of apps loaded in a state that is not final; filled only when a load passes
     * storeRunningApp as true.
     */
    Set<ApplicationId> incompleteApps = new HashSet<>();

    /**
     * Merges another state into this one; an app id present in both takes the entry from the
     * argument.
     */
    public void loadFromRMStateAsync(RMStateAsync rmStateAsync) {
      this.appState.putAll(rmStateAsync.getApplicationState());
      this.incompleteApps.addAll(rmStateAsync.incompleteApps);
    }

  }
}
