/*
 * Runs a background thread that, on each pass, measures every tracked container's virtual,
 * physical and per-GPU memory and its CPU use, then kills containers that run over their limits.
 * When a container's environment names a docker image, the usage of a second, docker-rooted
 * process tree is added to the container's own. serviceInit reads a GPU memory check flag and a
 * dynamic usage threshold. A threshold strictly between 0 and 1 sets node-wide physical and
 * per-GPU budgets, and while they are active, physical and GPU overruns are collected instead of
 * being killed at once. After each pass, checkNodeResourceThreshold compares the summed usage with
 * those budgets and kills the collected containers with the highest over-limit ratio until the
 * excess is covered. onStartMonitoringContainer registers the per-container info that carries the
 * launch environment, and the GPU share ratios and limits are derived from that environment.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.sharedresourcemonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerExitStatus;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceUtilization;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.event.AsyncDispatcher;
import org.apache.hadoop.yarn.server.nodemanager.ContainerExecutor;
import org.apache.hadoop.yarn.server.nodemanager.Context;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.container.ContainerKillEvent;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.ProcfsBasedProcessTreeWithSharedResource;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.SharedResourceConstants;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuHealth;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuMemoryStat;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.SharedGpuAPI;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ChangeMonitoringContainerResourceEvent;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainerStartMonitoringEvent;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.ContainersMonitorEvent;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.monitor.SharedResourceMonitorBase;
import org.apache.hadoop.yarn.server.nodemanager.metrics.NodeManagerMetrics;
import org.apache.hadoop.yarn.server.nodemanager.metrics.NodeManagerMetricsForSharedResource;
import org.apache.hadoop.yarn.util.ResourceCalculatorProcessTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the base monitor by swapping in its own monitoring thread and process-tree class, and
 * adds docker, GPU and node-threshold handling on top of the inherited tracking maps and flags.
 */
public class SharedResourceContainersMonitorImpl extends SharedResourceMonitorBase {

  private static final Logger LOG =
      LoggerFactory.getLogger(SharedResourceContainersMonitorImpl.class);
  /**
   * Separate logger under the class name plus ".audit"; recordUsage writes one line per container
   * per pass to it, and only at debug level.
   */
  private static final Logger AUDITLOG =
      LoggerFactory.getLogger(SharedResourceContainersMonitorImpl.class.getName() + ".audit");
  /**
   * Gates the per-container GPU check in checkLimit and the node-wide GPU check in
   * killGmemOverThreshold; both are off unless this key is set to true.
   */
  private static final String NM_GPUS_MEM_CHECK_ENABLED =
      YarnConfiguration.NM_PREFIX + "gpus-mem-check-enabled";
  private static final boolean DEFAULT_NM_GPUS_MEM_CHECK_ENABLED =
      false;
  /**
   * The fraction of memory that may be used before node-wide kills start; only values strictly
   * between 0 and 1 take effect, so the default 0.0 leaves every budget unset.
   */
  private static final String NM_CONTAINER_DYNA_MEM_USAGE_THRESHOLD = 
      YarnConfiguration.NM_PREFIX + "dynamic.memory.usage.threshold";
  private static final float DEFAULT_NM_CONTAINER_DYNA_MEM_USAGE_THRESHOLD = 0.0f;
 
  private SharedGpuAPI gpuAPI;
  /**
   * A second process tree per container, only for containers whose environment names a docker
   * image; filled in onStartMonitoringContainer, emptied in onStopMonitoringContainer, and
   * measured by monitorDocker.
   */
  private Map<ContainerId, ProcessTreeInfo> trackingDockerContainers =
      new ConcurrentHashMap<ContainerId, ProcessTreeInfo>();
  private boolean gpuMemCheckEnabled;
  private NodeManagerMetricsForSharedResource nodeMetrics;

  /**
   * Zero means no node-wide physical budget; any positive value also makes the physical and GPU
   * checks collect over-limit containers rather than kill them. Example: threshold 0.8 with 10 GiB
   * allotted gives 8 GiB.
   */
  private long usableMemoryThreshold = 0;

  /**
   * Rebuilt on every pass: gmemUsageCheckClean empties it, checkKillWhenPmemOverLimit fills it,
   * and killPmemOverThreshold chooses its victims from it.
   */
  private Map<ContainerId, ProcessTreeInfo> pmemOverLimitedContainers = new HashMap<>();
  // map: <gpu_index, <container id, process tree info>>
  private Map<Integer, Map<ContainerId, ProcessTreeInfo>> gmemOverLimitedContainers = new HashMap<>();

  /**
   * Per-GPU budgets, with keys fixed to the GPUs reported at init; killGmemOverThreshold reads the
   * budget for every key of gmemOverLimitedContainers, and both maps get the same keys.
   */
  private Map<Integer, Long> usableGpuMemoryThreshold = new HashMap<>();
  /**
   * Running per-GPU sum of container usage for the current pass; only GPUs that had a key set at
   * init are summed, and during the kill pass it drops by the usage of containers already chosen.
   */
  private Map<Integer, Long> gmemStillInUsage = new HashMap<>();

  public SharedResourceContainersMonitorImpl(ContainerExecutor exec,
      AsyncDispatcher dispatcher, Context context) {
    super(exec, dispatcher, context);
    // The inherited thread field is replaced here, so serviceStart starts this class's loop rather
    // than the base one.
    this.monitoringThread = new SharedResourceMonitoringThread();
  }

  @Override
  protected void serviceInit(Configuration myConf) throws Exception {
    // The base init runs first because the code below reads fields it sets, such as the pmem
    // allotment and conf.
    super.serviceInit(myConf);

    this.gpuMemCheckEnabled =
        myConf.getBoolean(NM_GPUS_MEM_CHECK_ENABLED,
            DEFAULT_NM_GPUS_MEM_CHECK_ENABLED);

    // monitorDocker builds its trees from this class, and the loop casts every process tree to it
    // to read GPU usage; a tree of another class would fail the cast and skip that container for
    // the pass.
    this.processTreeClass = ProcfsBasedProcessTreeWithSharedResource.class;
    this.nodeMetrics = NodeManagerMetricsForSharedResource.getInstance();
    this.gpuAPI = SharedGpuAPI.getInstance();

    long maxPmemAllottedForContainers = getPmemAllocatedForContainers();

    float memoryThreshold = conf.getFloat(NM_CONTAINER_DYNA_MEM_USAGE_THRESHOLD, 
                            DEFAULT_NM_CONTAINER_DYNA_MEM_USAGE_THRESHOLD);
    // Both bounds are exclusive. Example: 0.8 and 10737418240 bytes allotted give a usable budget
    // of 8589934592 bytes; 1.0 or 0 leaves usableMemoryThreshold at 0.
    if (memoryThreshold > 0.0f && memoryThreshold < 1.0f) {

      usableMemoryThreshold = (long) (memoryThreshold * maxPmemAllottedForContainers);
      LOG.info("Memory threshold: {}, all memory: {}, usable memory: {}", memoryThreshold,
              maxPmemAllottedForContainers, usableMemoryThreshold);

      // GPUs are listed once at init, so a GPU that appears later gets no budget, no collect map
      // and no running sum. Each budget is the total memory times the threshold, e.g. 16 GiB × 0.8
      // = 12.8 GiB.
      Map<Integer, GpuMemoryStat> gpuStat4Mem = gpuAPI.getGpuMemoryStat();
      for (Map.Entry<Integer, GpuMemoryStat> e : gpuStat4Mem.entrySet()) {
        long usableGpuMemory = (long) (e.getValue().getTotalMem() * memoryThreshold);
        usableGpuMemoryThreshold.put(e.getKey(), usableGpuMemory);
        // The empty collect map and the zero running sum are seeded together with the budget, so
        // later lookups for this GPU index find all three.
        gmemOverLimitedContainers.put(e.getKey(), new HashMap<ContainerId, ProcessTreeInfo>());
        gmemStillInUsage.put(e.getKey(), 0L);
        LOG.info("Gpu {} memory threshold: {}, all memory: {}, usable memory: {}", e.getKey(),
                memoryThreshold, e.getValue().getTotalMem(), usableGpuMemory);
      }
    }
  }

  @Override
  protected void serviceStart() throws Exception {
    // The loop only runs when the base monitor is enabled; serviceStop checks the same flag before
    // it joins.
    if (this.containersMonitorEnabled) {
      this.monitoringThread.start();
    }
  }

  @Override
  protected void serviceStop() throws Exception {
    if (this.containersMonitorEnabled) {
      // The flag is set before the interrupt so that the loop ends whether it is inside a pass
      // (the while test) or sleeping (the InterruptedException branch).
      this.stopped = true;
      this.monitoringThread.interrupt();
      try {
        this.monitoringThread.join();
      } catch (InterruptedException e) {
        LOG.warn("SharedResourceContainersMonitorImpl monitoring thread " +
            "interrupted");
      }
    }
  }

  /**
   * Adds to the base tree info the usage last measured across the own tree and any docker tree,
   * the GPU share parsed on demand from the launch environment, and the per-GPU limit from the
   * last getGpuLimit call. The kill-selection code reads the package-private fields directly.
   */
  public static class SharedResourceProcessTreeInfo extends ProcessTreeInfo {
    /**
     * These three values are written only by updateResourceUsage; until the first full measurement
     * they are 0 or null.
     */
    long pmemOverallCurrentUsage;
    long vmemOverallCurrentUsage;
    Map<Integer, Long> gpuOverallCurrentUsage;

    /**
     * Overwritten by each getGpuLimit call; findMaxOverLimitContainer treats a null here, or a
     * missing GPU key, as a limit of 0.
     */
    Map<Integer, Long> gpuLimit = null;

    /**
     * Cached once parsing yields a map; a null result is not cached, so a container with no share
     * is parsed again on each call.
     */
    private Map<Integer, Float> gpuShareRatio = null;
    private Map<String, String> containerEnv;  // container environment variable

    SharedResourceProcessTreeInfo(ContainerId containerId, String pid,
                                ResourceCalculatorProcessTree pTree,
                                long vmemLimit, long pmemLimit, int cpuVcores,
                                Map<String, String> env) {
      super(containerId, pid, pTree, vmemLimit, pmemLimit, cpuVcores);
      containerEnv = env;
    }

    public long getPmemOverallCurrentUsage() {
      return pmemOverallCurrentUsage;
    }

    public long getVmemOverallCurrentUsage() {
      return vmemOverallCurrentUsage;
    }

    public Map<Integer, Long> getGpuOverallCurrentUsage() {
      return gpuOverallCurrentUsage;
    }

    Map<Integer, Float> getGpuShareRatio() {
      if (gpuShareRatio != null) {
        return gpuShareRatio;
      }
      gpuShareRatio = getGpuShare(containerEnv);
      return gpuShareRatio;
    }

    /**
     * The run loop calls this after the docker usage has been merged, so the values are the
     * container's overall usage and recordUsage and checkLimit read them from here.
     */
    void updateResourceUsage(long currentPmemUsage,
                             long currentVmemUsage,
                             Map<Integer, Long> currentGmemUsage) {
      pmemOverallCurrentUsage = currentPmemUsage;
      vmemOverallCurrentUsage = currentVmemUsage;
      gpuOverallCurrentUsage = currentGmemUsage;
    }

    /**
     * Needs both the resource-type key and a non-empty ratio string; the string is comma-separated
     * "id:ratio" pairs, e.g. "0:0.5,1:0.25" gives {0=0.5, 1=0.25}.
     */
    private  Map<Integer, Float> getGpuShare(Map<String, String> env) {
      LOG.debug("Get container env: {}", env);

      if (!containerEnv.containsKey(SharedResourceConstants.DTF_RESOURCE_TYPE) ||
              !containerEnv.containsKey(SharedResourceConstants.GPU_ALLOCATION_RATIO)) {
        return null;
      }

      String shareStr = containerEnv.get(SharedResourceConstants.GPU_ALLOCATION_RATIO);
      if (shareStr == null || shareStr.isEmpty()) {
        return null;
      }

      Map<Integer, Float> containerGPU = new HashMap<>();
      for (String str : shareStr.split(",")) {
        // A malformed pair, such as "2" with no colon or a non-numeric part, throws here and is
        // logged and skipped, so the remaining pairs still count.
        try {
          String[] idVal = str.split(":");
          int physicalId = Integer.parseInt(idVal[0]);
          float share = Float.parseFloat(idVal[1]);

          containerGPU.put(physicalId, share);
        } catch (Exception exp) {
          LOG.warn("get gpu info from hint error, hint:{}", env);
        }
      }

      LOG.info("GPU share {} -> {}", shareStr, containerGPU);
      return containerGPU;
    }

    /**
     * Each limit is the share times that GPU's total memory, e.g. 0.5 × 16 GiB = 8 GiB. GPUs in
     * the share but absent from gpuStat get no entry. The result is also stored in gpuLimit, which
     * the node-wide kill selection reads later.
     */
    Map<Integer, Long> getGpuLimit(Map<Integer, GpuMemoryStat> gpuStat) {
      Map<Integer, Long> limit = new HashMap<>();

      Map<Integer, Float> gpus = getGpuShareRatio();
      // With no share or no GPU statistics, an empty map is stored, so every GPU counts as limit 0
      // in findMaxOverLimitContainer.
      if (gpus == null || gpuStat.isEmpty()) {
        gpuLimit = limit;
        return gpuLimit;
      }

      for (Map.Entry<Integer, Float> e : gpus.entrySet()) {
        int gpuId= e.getKey();
        float shareRatio = e.getValue();

        GpuMemoryStat stat = gpuStat.get(gpuId);
        if (stat == null) {
          LOG.warn("GPU {} not in list of available GPUs {}", gpuId, gpuStat.keySet());
          continue;
        }
        limit.put(gpuId, (long)(shareRatio * stat.getTotalMem()));
        LOG.debug("gpu index: {}, shareRatio: {}, totalMem: {}", 
        gpuId, shareRatio, stat.getTotalMem());
      }
      gpuLimit = limit;
      return gpuLimit;
    }
  }

  /**
   * One run is a full pass: measure each container, check per-container limits, apply node
   * budgets, record metrics, and then sleep for monitoringInterval.
   */
  private class SharedResourceMonitoringThread extends MonitoringThread {

    SharedResourceMonitoringThread() {}

    @Override
    /**
     * Check resource usage of monitored containers. Kill a container if it runs
     * beyond the self described resource limit, or if the node's resource
     * exceeds the aggregated limits, kill a few containers, which maybe not excceeding
     * their resource limits at this moment.
     */
    public void run() {
      // The loop ends when serviceStop sets stopped, when the thread is interrupted, or when the
      // sleep is interrupted.
      while (!stopped && !Thread.currentThread().isInterrupted()) {
        debugLogPrint();

        ResourceUtilization trackedContainersUtilization = ResourceUtilization.
            newInstance(0, 0, 0f);

        long vmemUsageByAllContainers = 0;
        long pmemByAllContainers = 0;
        long cpuUsagePercentPerCoreByAllContainers = 0;

        // The per-pass collections must be empty before checkLimit starts adding the containers
        // that are over their limits this pass.
        gmemUsageCheckClean();

        // Now do the monitoring for the trackingContainers
        // Check memory usage and kill any overflowing containers
        for (Iterator<Map.Entry<ContainerId, ProcessTreeInfo>> it =
             trackingContainers.entrySet().iterator(); it.hasNext();) {
          Map.Entry<ContainerId, ProcessTreeInfo> entry = it.next();
          ContainerId containerId = entry.getKey();
          ProcessTreeInfo ptInfo = entry.getValue();
          try {
            // Initialize any uninitialized processTrees
            initializeProcessTrees(entry);

            // This runs before the PID check, so the tags and the GPU limit are recorded even for
            // a container whose process tree is not known yet.
            recordMetricsTags(ptInfo, containerId);

            String pId = ptInfo.getPID();
            if (pId == null || !isResourceCalculatorAvailable()) {
              continue; // processTree cannot be tracked
            }
            LOG.debug("Constructing ProcessTree for : PID = {} ContainerId = {}",
                pId, containerId);
            ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();
            pTree.updateProcessTree();    // update process-tree
            long currentVmemUsage = pTree.getVirtualMemorySize();
            long currentPmemUsage = pTree.getRssMemorySize();

            // Get the gpuMemoryStat
            Map<Integer, GpuMemoryStat> gpuStat = gpuAPI.getGpuMemoryStat();
            Map<Integer, Long> currentGmemUsage = new HashMap<>();

            Map<Integer, Float> gpuRatio =
                SharedResourceProcessTreeInfo.class.cast(ptInfo).getGpuShareRatio();
            // The call fills currentGmemUsage per GPU and returns a total; the map is later stored
            // on the info object, and the total only feeds metrics.
            long totalCurrentGmemUsage = 
                ProcfsBasedProcessTreeWithSharedResource.class
                .cast(pTree).getGpuMemorySize(gpuStat, gpuRatio, currentGmemUsage);
  
            float cpuUsagePercentPerCore = pTree.getCpuUsagePercent();
            // Skipping with continue also leaves this container out of the node totals and the
            // limit checks for the pass.
            if (cpuUsagePercentPerCore < 0) {
              // CPU usage is not available likely because the container just
              // started. Let us skip this turn and consider this container
              // in the next iteration.
              LOG.info("Skipping monitoring container " + containerId
                  + " since CPU usage is not yet available.");
              continue;
            }

            // Example: 200% per core on 8 processors gives 25%; with 8 allotted vcores and
            // nodeCpuPercentageForYARN 100, milliVcoresUsed = 25 × 1000 × 8 / 100 = 2000, i.e. 2
            // vcores.
            float cpuUsageTotalCoresPercentage = cpuUsagePercentPerCore /
                resourceCalculatorPlugin.getNumProcessors();

            // Multiply by 1000 to avoid losing data when converting to int
            int milliVcoresUsed = (int) (cpuUsageTotalCoresPercentage * 1000
                * maxVCoresAllottedForContainers /nodeCpuPercentageForYARN);

            // Add the current usage to usage of processes for which limit has
            // been violated in the past.
            long curMemUsageOfAgedProcesses = pTree.getVirtualMemorySize(1);
            long curRssMemUsageOfAgedProcesses = pTree.getRssMemorySize(1);

            Map<Integer, Long> curGMemUsageOfAgedProcesses = new HashMap<>();
            ProcfsBasedProcessTreeWithSharedResource.class
                .cast(pTree)
                .getGpuMemorySize(1, gpuStat, gpuRatio, curGMemUsageOfAgedProcesses);

            // Returns null for containers without a docker entry, and for those whose docker root
            // PID has not been found yet.
            ResourceCalculatorProcessTree dockerPTree =
                monitorDocker(containerId, gpuStat);

            // Each docker figure is added only when positive, so an unavailable reading counts as
            // 0 and does not lower the container's own usage.
            if (dockerPTree != null) {
              long val = dockerPTree.getVirtualMemorySize();
              currentVmemUsage += (val > 0 ? val : 0);
              val = dockerPTree.getRssMemorySize();
              currentPmemUsage += (val > 0 ? val : 0);

              val = dockerPTree.getVirtualMemorySize(1);
              curMemUsageOfAgedProcesses += (val > 0 ? val : 0);
              val = dockerPTree.getRssMemorySize(1);
              curRssMemUsageOfAgedProcesses += (val > 0 ? val : 0);

              // The CPU figures are recomputed from the combined per-core percentage so that the
              // metrics and the utilization include the docker processes.
              float fval = dockerPTree.getCpuUsagePercent();
              cpuUsagePercentPerCore += (fval > 0 ? fval : 0.0f);
              cpuUsageTotalCoresPercentage = cpuUsagePercentPerCore /
                  resourceCalculatorPlugin.getNumProcessors();

              // Multiply by 1000 to avoid losing data when converting to int
              milliVcoresUsed = (int) (cpuUsageTotalCoresPercentage * 1000
                  * maxVCoresAllottedForContainers /nodeCpuPercentageForYARN);

              Map<Integer, Long> dockerCurrentGmemUsage = new HashMap<>();

              // 这里大量的信息是无用的，提取出来的只是gpu memory usage
              val = ProcfsBasedProcessTreeWithSharedResource.class
                  .cast(dockerPTree).getGpuMemorySize(gpuStat, null, dockerCurrentGmemUsage);
              totalCurrentGmemUsage += (val > 0 ? val : 0);
              LOG.debug("Total Gpu memory usage: {}", totalCurrentGmemUsage);

              mergeCurrentGmemUsage(dockerCurrentGmemUsage, currentGmemUsage);
              LOG.debug("Gpu memory usage:{}", currentGmemUsage);

              Map<Integer, Long> dockerCurGMemUsageOfAgedProcesses = new HashMap<>();
              // 这里只要aged process的memory usage
              ProcfsBasedProcessTreeWithSharedResource.class
                  .cast(dockerPTree).getGpuMemorySize(1, gpuStat, null,
                  dockerCurGMemUsageOfAgedProcesses);

              mergeCurrentGmemUsage(dockerCurGMemUsageOfAgedProcesses,
                  curGMemUsageOfAgedProcesses);
            }

            // updating pmem usage is done after above gpu and docker resource usage
            SharedResourceProcessTreeInfo.class
                .cast(ptInfo)
                .updateResourceUsage(currentPmemUsage, currentVmemUsage, currentGmemUsage);

            // Accounting the total memory in usage for all containers that
            // are still alive and within limits.
            recordUsage(containerId, ptInfo, totalCurrentGmemUsage,
                cpuUsagePercentPerCore, cpuUsageTotalCoresPercentage,
                milliVcoresUsed, trackedContainersUtilization);
            // checkLimit may kill the container and remove it from trackingContainers, or add it
            // to a collected set for the node-wide check below.
            checkLimit(containerId, ptInfo, curMemUsageOfAgedProcesses,
                curRssMemUsageOfAgedProcesses,
                curGMemUsageOfAgedProcesses);

            vmemUsageByAllContainers += currentVmemUsage;
            pmemByAllContainers += currentPmemUsage;
            cpuUsagePercentPerCoreByAllContainers += cpuUsagePercentPerCore;

            // Adds this container's per-GPU usage into gmemStillInUsage, which
            // killGmemOverThreshold compares with the per-GPU budgets.
            updateGmemUsageByAllContainers(currentGmemUsage);
            reportResourceUsage(containerId, currentPmemUsage,
                cpuUsagePercentPerCore);
          } catch (Exception e) {
            // Log the exception and proceed to the next container.
            LOG.warn("Uncaught exception in " +
                "SharedResourceContainersMonitorImpl " +
                "while monitoring resource of " + containerId, e);
          }
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("Total Resource Usage stats in NM by all containers : "
              + "Virtual Memory= " + vmemUsageByAllContainers
              + ", Physical Memory= " + pmemByAllContainers
              + ", Total CPU usage(% per core)= "
              + cpuUsagePercentPerCoreByAllContainers);
        }

        // Runs only after every container has been measured and checked, since it needs both the
        // node total and the complete collected sets.
        checkNodeResourceThreshold(pmemByAllContainers);

        setContainersUtilization(trackedContainersUtilization);

        // Update node utilization and free node resources.
        NodeManagerMetrics nmMetrics = context.getNodeManagerMetrics();
        if (nmMetrics != null) {
          nmMetrics.setContainerUsedMemGB(
              trackedContainersUtilization.getPhysicalMemory());
          nmMetrics.setContainerUsedVMemGB(
              trackedContainersUtilization.getVirtualMemory());
          nmMetrics.setContainerCpuUtilization(
              trackedContainersUtilization.getCPU());
        }

        // GPU health is recorded on every pass, whatever the state of the containers.
        recordNodeMetrics();

        try {
          // An interrupt during the sleep ends the loop at once; that is how serviceStop stops the
          // thread between passes.
          Thread.sleep(monitoringInterval);
        } catch (InterruptedException e) {
          LOG.warn(SharedResourceContainersMonitorImpl.class.getName()
              + " is interrupted. Exiting.");
          break;
        }
      }
    }

    /**
     * Adds each GPU's value into curGMemUsage, creating missing keys. Example: merging {0=100}
     * into {0=300, 1=50} gives {0=400, 1=50}.
     */
    private void mergeCurrentGmemUsage(Map<Integer, Long> dockerCurGMemUsage,
                                       Map<Integer, Long> curGMemUsage) {

      for (Map.Entry<Integer, Long> e : dockerCurGMemUsage.entrySet()) {

        Long gVal = curGMemUsage.get(e.getKey());
        if (gVal == null) {
          gVal = e.getValue();
        } else {
          gVal += e.getValue();
        }
        curGMemUsage.put(e.getKey(), gVal);
      }
    }

    /**
     * Builds the PID lists only when debug logging is on, so the two maps are not walked
     * otherwise.
     */
    private void debugLogPrint() {
      if (LOG.isDebugEnabled()) {
        StringBuilder tmp = new StringBuilder("[ ");
        for (ProcessTreeInfo p : trackingContainers.values()) {
          tmp.append(p.getPID());
          tmp.append(" ");
        }
        LOG.debug("Current ProcessTree list : {}]", tmp.substring(0,
          tmp.length()));

        tmp = new StringBuilder("[ ");
        for (ProcessTreeInfo p : trackingDockerContainers.values()) {
          tmp.append(p.getPID());
          tmp.append(" ");
        }
        LOG.debug("Current docker container ProcessTree list : {}]",
          tmp.substring(0, tmp.length()));
      }
    }

    // the following data structure only cache the high resource usage containers,
    // some turns temporary creation may bring not so much overhead, since the checks
    // occure only when resource usage reaching max threshold (may happen not often)
    private void gmemUsageCheckClean() {
      // Only GPU keys seeded at init are reset to 0, so the set of summed GPUs stays fixed for the
      // life of the service.
      pmemOverLimitedContainers.clear();
      for (Map.Entry<Integer, Map<ContainerId, ProcessTreeInfo>> e :
          gmemOverLimitedContainers.entrySet()) {
        e.getValue().clear();
        gmemStillInUsage.put(e.getKey(), 0L);
      }
    }

    /**
     * Adds one container's per-GPU usage to the running node sums, e.g. sum 3 GiB plus 2 GiB on
     * GPU 0 gives 5 GiB.
     */
    private void updateGmemUsageByAllContainers(Map<Integer, Long> currentGmemUsage) {
      for (Map.Entry<Integer, Long> e : currentGmemUsage.entrySet()) {
        // Only GPUs with a threshold (set up with the memory threshold) are totalled.
        if (!gmemStillInUsage.containsKey(e.getKey())) {
          continue;
        }
        gmemStillInUsage.put(e.getKey(), e.getValue() + gmemStillInUsage.get(e.getKey()));
      }
    }

    private void recordNodeMetrics() {
      int[] gpus = gpuAPI.getDeviceIndexList();
      // Slots without a reported device keep HEALTH_BUTT. Every device index must be below
      // DEFAULT_GPU_MAX_COUNT, because the index is used directly as the array position.
      int[] healthArray = new int[SharedResourceConstants.DEFAULT_GPU_MAX_COUNT];
      for (int i = 0; i < SharedResourceConstants.DEFAULT_GPU_MAX_COUNT; i++) {
        healthArray[i] = GpuHealth.HEALTH_BUTT.value();
      }

      for (int index : gpus) {
        healthArray[index] = gpuAPI.getHealth(index).value();
      }

      nodeMetrics.recordNodeMetrics(healthArray);
    }

    /**
     * Picks the containers to kill when the node's physical total exceeds its budget, e.g. 9 GiB
     * in use against an 8 GiB budget means 1 GiB must be freed. It returns an empty map when
     * nothing was collected, when the pmem check is off, or when the total is within budget.
     */
    private Map<ContainerId, ProcessTreeInfo> killPmemOverThreshold(
        long pmemTotalInUse) {
      Map<ContainerId, ProcessTreeInfo> pmemToBeKilledContainers =
          new HashMap<>();

      if (pmemOverLimitedContainers.size() > 0 &&
          isPmemCheckEnabled()) {
        long overLimitMem = pmemTotalInUse - usableMemoryThreshold;
        if (LOG.isDebugEnabled()) {
          LOG.debug("total used:{}, all:{}, overLimitMem:{}",
              pmemTotalInUse, getPmemAllocatedForContainers(), overLimitMem);
        }
        if (overLimitMem > 0L) {
          LOG.warn("Total used memory on this node: {}," +
                  " all memory: {}, usabel memory: {}." +
                  "The configured memory threshold have been reached, " +
                  "and overused {}B physical memory." +
                  " Node Manager will kill a few containers " +
                  "as physical memory consumption rate.",
              pmemTotalInUse, getPmemAllocatedForContainers(),
              usableMemoryThreshold, overLimitMem);

          pmemToBeKilledContainers = killMaxOverLimitContainer(overLimitMem,
              pmemOverLimitedContainers);
        }
      }

      return pmemToBeKilledContainers;
    }

    // return the list containers  which need to be killed on gpu device
    private Map<ContainerId, ProcessTreeInfo> killGmemOverThreshold(
        Map<ContainerId, ProcessTreeInfo> pmemToBeKilledContainers) {
      // For each GPU that has a budget, it first subtracts the usage of containers already chosen
      // for killing, so that their memory counts as freed. It then compares the remaining sum with
      // the budget and chooses from that GPU's collected set. Example: a 14 GiB sum, a 12.8 GiB
      // budget and a chosen container using 2 GiB leave 12 GiB, so nothing is chosen.
      Map<ContainerId, ProcessTreeInfo> allGmemToBeKilledContainers =
          new HashMap<>();

      // The outer map has one entry per GPU seen at init, so this holds whenever any GPU was found
      // then, even if no container was collected this pass.
      if (gmemOverLimitedContainers.size() > 0 && isGpuMemCheckEnabled()) {

        Map<Integer, GpuMemoryStat> gpuStat = gpuAPI.getGpuMemoryStat();
        Map<ContainerId, ProcessTreeInfo> unprocessedToBeKilledContainers =
            pmemToBeKilledContainers;
        for (Map.Entry<Integer, Map<ContainerId, ProcessTreeInfo>> e1:
            gmemOverLimitedContainers.entrySet()) {

          // On the first GPU this set is the physical-memory selection, and its usage is taken off
          // every GPU it uses; later it holds only the previous GPU's picks.
          for (ProcessTreeInfo pTreeInfo : unprocessedToBeKilledContainers.values()) {
            Map<Integer, Float> gpuRatio =
                SharedResourceProcessTreeInfo.class.cast(pTreeInfo).getGpuShareRatio();
            Map<Integer, Long> gpuUsage = new HashMap<>();
            ProcfsBasedProcessTreeWithSharedResource.class
                .cast(pTreeInfo.getProcessTree())
                .getGpuMemorySize(gpuStat, gpuRatio, gpuUsage);

            for (Map.Entry<Integer, Long> e : gpuUsage.entrySet()) {
              long newVal = gmemStillInUsage.get(e.getKey()) - e.getValue();
              // Clamped at 0 so that a stale or double subtraction cannot make the running sum
              // negative.
              gmemStillInUsage.put(e.getKey(), newVal > 0 ? newVal : 0);
            }
          }
          // Subtracted once: the next GPU only takes off what is chosen from here on.
          unprocessedToBeKilledContainers = new HashMap<>();

          int gpuId = e1.getKey();
          GpuMemoryStat stat = gpuStat.get(gpuId);
          // Without a current reading the GPU is skipped; the containers chosen so far have
          // already been subtracted, so they are not lost to later GPUs.
          if (stat == null) {
            LOG.warn("Unable to get current GPU {} usage.", gpuId);
            continue;
          }

          long overLimitMem = gmemStillInUsage.get(gpuId) -
              usableGpuMemoryThreshold.get(gpuId);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Total gpu memory used for device {}: {}, all:{}," +
                    " overLimitMem:{}, usableMem:{}",
                gpuId, gmemStillInUsage.get(gpuId), stat.getTotalMem(),
                overLimitMem, usableGpuMemoryThreshold.get(gpuId));
          }

          if (overLimitMem > 0L) {
            LOG.warn("Total gpu memory used for device {}: {}, all:{}," +
                    " overLimitMem:{}, usableMem:{}" +
                    "The configured gpu memory threshold on this node " +
                    "have been reached, and overused {}B gpu memory" +
                    " for device {}. Node Manager will kill a few containers " +
                    "as gpu memory consumption rate.",
                gpuId, gmemStillInUsage.get(gpuId), stat.getTotalMem(),
                overLimitMem, usableGpuMemoryThreshold.get(gpuId),
                overLimitMem, gpuId);
            // These picks become the set subtracted at the start of the next GPU iteration, so
            // each container's usage is taken off only once.
            unprocessedToBeKilledContainers = killMaxOverLimitContainer(overLimitMem,
                    e1.getValue(), gpuId);
            allGmemToBeKilledContainers.putAll(unprocessedToBeKilledContainers);
          }
        }
        return allGmemToBeKilledContainers;
      }
      return allGmemToBeKilledContainers;
    }

    /**
     * Physical selection runs first because the GPU selection discounts what the physical kills
     * will free; the kills themselves happen only after both selections.
     */
    private void checkNodeResourceThreshold(long pmemTotalInUse) {
      Map<ContainerId, ProcessTreeInfo> pmemToBeKilledContainers =
            killPmemOverThreshold(pmemTotalInUse);

      Map<ContainerId, ProcessTreeInfo> allGmemToBeKilledContainers =
            killGmemOverThreshold(pmemToBeKilledContainers);

      killSelectedContainers(pmemToBeKilledContainers,
          ContainerExitStatus.KILLED_EXCEEDED_PMEM, "physical");
      // GPU kills use the same exit status as checkKillWhenGmemOverLimit.
      killSelectedContainers(allGmemToBeKilledContainers,
          -201, "gpu");
    }

    /**
     * The message is built from the stored overall usage and the last computed GPU limits. The
     * kill is sent through the dispatcher, and the container is dropped from trackingContainers so
     * that later passes stop measuring it.
     */
    private void killSelectedContainers(
        Map<ContainerId, ProcessTreeInfo> toBeKilledContainers,
        int containerExitStatus, String killType) {
      for (Map.Entry<ContainerId, ProcessTreeInfo> entry : toBeKilledContainers.entrySet()) {
        ContainerId toBeKilled = entry.getKey();

        SharedResourceProcessTreeInfo ptInfo = SharedResourceProcessTreeInfo.class
            .cast(entry.getValue());
        ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();
        String msg = formatErrorMessage(killType,
            pTree.getVirtualMemorySize(),
            ptInfo.getVmemLimit(),
            ptInfo.pmemOverallCurrentUsage,
            ptInfo.getPmemLimit(),
            ptInfo.gpuOverallCurrentUsage,
            ptInfo.gpuLimit,
            ptInfo.getPID(), toBeKilled, pTree);

        LOG.warn(msg);
        if (!pTree.checkPidPgrpidForMatch()) {
          LOG.error("Killed container process with PID " + ptInfo.getPID()
              + " but it is not a process group leader.");
        }

        eventDispatcher.getEventHandler().handle(
            new ContainerKillEvent(toBeKilled, containerExitStatus, msg));

        trackingContainers.remove(toBeKilled);
        LOG.info("Removed ProcessTree with root " + ptInfo.getPID());
      }
    }

    /**
     * Containers at or below their GPU limit are never chosen, and a missing usage or limit counts
     * as 0. A positive usage against a zero limit is chosen at once and returns true, which ends
     * the scan. Otherwise the ratio is the excess over the limit, e.g. 6 GiB used of 4 GiB gives
     * 0.5, and the highest ratio is kept.
     */
    private boolean findMaxOverLimitContainer(int gpuIndex,
        Map.Entry<ContainerId, ProcessTreeInfo> entry,
        MaxOverLimitContainer max) {

      ContainerId containerId = entry.getKey();

      SharedResourceProcessTreeInfo ptInfo =
          SharedResourceProcessTreeInfo.class.cast(entry.getValue());

      Map<Integer, Long> usage = ptInfo.gpuOverallCurrentUsage;
      Long gmem = usage != null ? usage.get(gpuIndex) : Long.valueOf(0L);
      if (gmem == null) {
        gmem = 0L;
      }

      Map<Integer, Long> limits = ptInfo.gpuLimit;
      Long gmemLimit = limits != null ? limits.get(gpuIndex) : Long.valueOf(0L);
      if (gmemLimit == null) {
        gmemLimit = 0L;
      }

      if (gmem <= gmemLimit) {
        return false;
      }

      if (gmemLimit == 0) {
        max.setMaxContainer(containerId);
        max.setOverLimit(gmem - gmemLimit);
        LOG.debug("[GPU]: {} ratio: INF", containerId);
        return true;
      }

      float ratio = (float) (gmem - gmemLimit) / gmemLimit;
      LOG.debug("{}: ratio:{}, maxRatio:{}", containerId, ratio, max.getMaxRatio());

      if (ratio > max.getMaxRatio()) {
        max.setMaxRatio(ratio);
        max.setMaxContainer(containerId);
        max.setOverLimit(gmem - gmemLimit);
      }

      return false;
    }

    // return the list containers which needed to be killed by this gpu
    // and these processes occupy the maximum GPU memory
    private Map<ContainerId, ProcessTreeInfo> killMaxOverLimitContainer(
        long overLimitMem,
        Map<ContainerId, ProcessTreeInfo> overLimitedContainers,
        int gpuIndex) {

      // Repeats full scans: each round adds the worst container to the result and its excess to
      // the running total, and stops once the total reaches overLimitMem or no candidate is left.
      // Example: 3 GiB needed, A 2 GiB over at ratio 1.0, B 2 GiB over at ratio 0.5: A then B, 4
      // GiB ≥ 3.
      Map<ContainerId, ProcessTreeInfo> toBeKilledContainers =
          new HashMap<>();

      long selectedOverlimit = 0;
      MaxOverLimitContainer max = new MaxOverLimitContainer();
      while (true) {
        max.clean();

        for (Iterator<Map.Entry<ContainerId, ProcessTreeInfo>> it =
             overLimitedContainers.entrySet().iterator(); it.hasNext();) {
          Map.Entry<ContainerId, ProcessTreeInfo> entry = it.next();
          if (findMaxOverLimitContainer(gpuIndex, entry, max)) {
            // return for [GPU] kill
            break;
          }
        }

        ContainerId maxContainer = max.getMaxContainer();

        if (maxContainer == null) {
          break;
        }

        // The chosen container always comes from the map being scanned, so the get here returns
        // its info.
        toBeKilledContainers.put(maxContainer, overLimitedContainers.get(maxContainer));
        selectedOverlimit += max.getOverLimit();

        if (selectedOverlimit >= overLimitMem) {
          break;
        }

        // Removing the pick lets the next scan find the next worst one; this changes the collected
        // map passed in, which is cleared at the start of the next pass anyway.
        overLimitedContainers.remove(maxContainer);
      }

      if (toBeKilledContainers.size() < 1) {
        LOG.warn("Could not find over limited container in gpu {}.", gpuIndex);
      }

      return toBeKilledContainers;
    }

    // return the list containers whcih needed to be killed on this node
    // and these processes occupy the maximum physical memory
    private Map<ContainerId, ProcessTreeInfo> killMaxOverLimitContainer(
        long overLimitMem,
        Map<ContainerId, ProcessTreeInfo> overLimitedContainers) {

      // The same greedy loop for physical memory, with the ratio (pmem − limit) / limit. maxRatio
      // starts at 0, so only a positive ratio can win; a zero limit with any usage gives a float
      // Infinity and is picked first.
      Map<ContainerId, ProcessTreeInfo> toBeKilledContainers =
          new HashMap<>();

      long selectedOverlimit = 0;
      while (true) {
        float maxRatio = 0f;
        ContainerId maxContainer = null;
        long overLimit = 0;

        for (Iterator<Map.Entry<ContainerId, ProcessTreeInfo>> it =
             overLimitedContainers.entrySet().iterator(); it.hasNext();) {
          Map.Entry<ContainerId, ProcessTreeInfo> entry = it.next();
          ContainerId containerId = entry.getKey();
          ProcessTreeInfo ptInfo = entry.getValue();

          long pmem = SharedResourceProcessTreeInfo.class.cast(ptInfo).pmemOverallCurrentUsage;
          long pmemLimit = ptInfo.getPmemLimit();
          if (pmem <= pmemLimit) {
            continue;
          }
          float ratio = (float) (pmem - pmemLimit) / (float) pmemLimit;

          LOG.debug("{}: ratio:{}, maxRatio:{}", containerId, ratio, maxRatio);

          if (ratio > maxRatio) {
            maxRatio = ratio;
            maxContainer = containerId;
            overLimit = pmem - pmemLimit;
          }
        }

        if (maxContainer == null) {
          break;
        }

        toBeKilledContainers.put(maxContainer, overLimitedContainers.get(maxContainer));
        selectedOverlimit += overLimit;
        // The last pick is left in the map; the loop ends here, so it cannot be picked twice.
        if (selectedOverlimit >= overLimitMem) {
          break;
        }
        overLimitedContainers.remove(maxContainer);
      }

      if (toBeKilledContainers.size() < 1) {
        LOG.warn("Could not find over limited container.");
      }

      return toBeKilledContainers;
    }

    /**
     * Sizes are converted from bytes to MiB by shifting 20 bits, e.g. 3221225472 >> 20 = 3072. The
     * per-GPU loop relies on updateResourceUsage having stored a map first.
     */
    private void recordUsageMetrics(ContainerId containerId,
        ProcessTreeInfo ptInfo,
        long totalCurrentGmemUsage,
        float cpuUsagePercentPerCore,
        int milliVcoresUsed) {
      if (!containerMetricsEnabled) {
        return;
      }

      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);

      long currentPmemUsage = tree.getPmemOverallCurrentUsage();
      Map<Integer, Long> currentGmemUsage = tree.getGpuOverallCurrentUsage();

      // if supported, register with the registry for the container
      ContainerMetricsWithSharedResource.forContainer(containerId,
          containerMetricsPeriodMs, containerMetricsUnregisterDelayMs)
          .recordMemoryUsage((int) (currentPmemUsage >> 20));
      ContainerMetricsWithSharedResource.forContainer(containerId,
          containerMetricsPeriodMs, containerMetricsUnregisterDelayMs)
          .recordCpuUsage((int) cpuUsagePercentPerCore, milliVcoresUsed);
      ContainerMetricsWithSharedResource.forContainer(containerId,
          containerMetricsPeriodMs, containerMetricsUnregisterDelayMs)
          .recordGPUMemoryUsage((int) (totalCurrentGmemUsage >> 20));
      for (Map.Entry<Integer, Long> gpu : currentGmemUsage.entrySet()) {
        ContainerMetricsWithSharedResource
            .forContainer(containerId, containerMetricsPeriodMs, containerMetricsUnregisterDelayMs)
            .recordGPUMemoryUsage(gpu.getKey(), (int) (gpu.getValue() >> 20));
      }
    }

    /**
     * getGpuLimit recomputes and stores the container's per-GPU limits on every pass; the
     * node-wide GPU selection reads those stored values later.
     */
    private void recordUsage(ContainerId containerId,
        ProcessTreeInfo ptInfo,
        long totalCurrentGmemUsage,
        float cpuUsagePercentPerCore,
        float cpuUsageTotalCoresPercentage,
        int milliVcoresUsed,
        ResourceUtilization trackedContainersUtilization) {
      long vmemLimit = ptInfo.getVmemLimit();
      long pmemLimit = ptInfo.getPmemLimit();

      Map<Integer, GpuMemoryStat> gpuStat = gpuAPI.getGpuMemoryStat();
      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);

      Map<Integer, Long> gpuLimit = tree.getGpuLimit(gpuStat);

      long currentVmemUsage = tree.getVmemOverallCurrentUsage();
      long currentPmemUsage = tree.getPmemOverallCurrentUsage();
      Map<Integer, Long> currentGmemUsage = tree.getGpuOverallCurrentUsage();

      if (AUDITLOG.isDebugEnabled()) {
        AUDITLOG.debug(String
             .format(Locale.ROOT, "Resource usage of ProcessTree %s for container-id %s: %s " + "CPU:%f CPU/core:%f",
                        ptInfo.getPID(), containerId.toString(),
                        formatUsageString(currentVmemUsage, vmemLimit, currentPmemUsage, pmemLimit, currentGmemUsage,
                                gpuLimit), cpuUsagePercentPerCore, cpuUsageTotalCoresPercentage));
      }

      // Adds MiB of physical and virtual memory, plus vcores as milliVcoresUsed / 1000, e.g. 2000
      // becomes 2.0.
      trackedContainersUtilization.addTo((int) (currentPmemUsage >> 20),
                              (int) (currentVmemUsage >> 20),
                              milliVcoresUsed / 1000.0f);

      recordUsageMetrics(containerId, ptInfo, totalCurrentGmemUsage,
                    cpuUsagePercentPerCore, milliVcoresUsed);
    }

    /**
     * The common path for single-container kills: log, warn if the root PID does not lead its
     * process group, send a ContainerKillEvent, and stop tracking the container.
     */
    private void killContainer(ContainerId containerId,
                               ProcessTreeInfo ptInfo,
                               String msg,
                               int deadCode) {
      String pId = ptInfo.getPID();
      ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();

      LOG.warn(msg);
      if (!pTree.checkPidPgrpidForMatch()) {
        LOG.error("Killed container process with PID {} but it is not a "
                  + "process group leader.", pId);
      }
      // kill the container
      eventDispatcher.getEventHandler().handle(
            new ContainerKillEvent(containerId, deadCode, msg));

      trackingContainers.remove(containerId);
      LOG.info("Removed ProcessTree with root {}", pId);
    }

    private void killWhenVmemOverLimit(ContainerId containerId,
        ProcessTreeInfo ptInfo) {
      String pId = ptInfo.getPID();
      ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();
      long vmemLimit = ptInfo.getVmemLimit();
      long pmemLimit = ptInfo.getPmemLimit();

      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);

      long currentVmemUsage = tree.getVmemOverallCurrentUsage();
      long currentPmemUsage = tree.getPmemOverallCurrentUsage();


      // The delta is the amount over the limit, e.g. 5 GiB used of a 4 GiB limit gives 1 GiB.
      long delta = currentVmemUsage - vmemLimit;
      String msg = formatErrorMessage("virtual",
          formatUsageString(currentVmemUsage, vmemLimit, currentPmemUsage, pmemLimit),
          pId, containerId, pTree, delta);
      killContainer(containerId, ptInfo, msg, ContainerExitStatus.KILLED_EXCEEDED_VMEM);
    }

    /**
     * Returns true only when it killed the container. With a node budget active, it collects the
     * container and returns false, so checkLimit goes on to the GPU check.
     */
    private boolean checkKillWhenPmemOverLimit(ContainerId containerId,
        ProcessTreeInfo ptInfo) {
      String pId = ptInfo.getPID();
      ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();
      long vmemLimit = ptInfo.getVmemLimit();
      long pmemLimit = ptInfo.getPmemLimit();

      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);

      long currentVmemUsage = tree.getVmemOverallCurrentUsage();
      long currentPmemUsage = tree.getPmemOverallCurrentUsage();

      long delta = currentPmemUsage - pmemLimit;
      if (usableMemoryThreshold > 0) {
        LOG.info("PMEM OVERLIMIT container: {}", containerId);
        pmemOverLimitedContainers.put(containerId, ptInfo);
        return false;
      }

      String msg = formatErrorMessage("physical",
          formatUsageString(currentVmemUsage, vmemLimit, currentPmemUsage, pmemLimit),
          pId, containerId, pTree, delta);

      killContainer(containerId, ptInfo, msg, ContainerExitStatus.KILLED_EXCEEDED_PMEM);

      return true;
    }

    /**
     * Only the first GPU found over its limit counts. With a node budget active, the container is
     * collected under that GPU's index instead of being killed.
     */
    private void checkKillWhenGmemOverLimit(ContainerId containerId,
        ProcessTreeInfo ptInfo,
        Map<Integer, Long> curGMemUsageOfAgedProcesses) {
      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);
      Map<Integer, Long> currentGmemUsage = tree.getGpuOverallCurrentUsage();

      Map<Integer, GpuMemoryStat> gpuStat = gpuAPI.getGpuMemoryStat();
      Map<Integer, Long> gpuLimit = tree.getGpuLimit(gpuStat);

      // Check gpu memory usage against limit.
      int overLimitGpuIndex = isProcessTreeOverLimit(containerId.toString(),
          currentGmemUsage, curGMemUsageOfAgedProcesses,
          gpuLimit);
      if (overLimitGpuIndex < 0) {
        return;
      }

      if (usableMemoryThreshold > 0) {
        LOG.info("GPU memory OVERLIMIT container: {}", containerId);
        gmemOverLimitedContainers.get(overLimitGpuIndex).put(containerId, ptInfo);
        return;
      }

      String msg = "gpu over limit";
      killContainer(containerId, ptInfo, msg, -201);
    }

    /**
     * Order matters: a vmem overrun kills at once and returns. A pmem overrun on a docker
     * container also needs the docker cgroup reading to exceed the limit. The GPU check runs
     * unless a pmem kill already happened.
     */
    private void checkLimit(ContainerId containerId,
        ProcessTreeInfo ptInfo,
        long curMemUsageOfAgedProcesses,
        long curRssMemUsageOfAgedProcesses,
        Map<Integer, Long> curGMemUsageOfAgedProcesses) {

      long vmemLimit = ptInfo.getVmemLimit();
      long pmemLimit = ptInfo.getPmemLimit();

      SharedResourceProcessTreeInfo tree =
          SharedResourceProcessTreeInfo.class.cast(ptInfo);

      long currentVmemUsage = tree.getVmemOverallCurrentUsage();
      long currentPmemUsage = tree.getPmemOverallCurrentUsage();

      // Check vmem only, vmem and pmem will be used none-repeatedly.
      if (isVmemCheckEnabled() && isProcessTreeOverLimit(containerId.toString(),
          currentVmemUsage, curMemUsageOfAgedProcesses, vmemLimit)) {
        // Container (the root process) is still alive and overflowing
        // vmem limits. Kill the container.
        killWhenVmemOverLimit(containerId, ptInfo);
        return;
      } else if (isPmemCheckEnabled() && isProcessTreeOverLimit(containerId.toString(),
          currentPmemUsage, curRssMemUsageOfAgedProcesses, pmemLimit)) {
        // a docker container is checked once more by its cgroup usage
        if (!trackingDockerContainers.containsKey(containerId)
            || isDockerMemoryOverLimit(containerId, pmemLimit)) {

          if (checkKillWhenPmemOverLimit(containerId, ptInfo)) {
            return;
          }
        }
      }

      if (isGpuMemCheckEnabled()) {
        // Check the per-gpu memory usage against the container's gpu limits.
        checkKillWhenGmemOverLimit(containerId, ptInfo,
            curGMemUsageOfAgedProcesses);
      }
    }

    /**
     * Builds the kill message: which limit was exceeded, the formatted usage with per-GPU figures,
     * and the full process-tree dump.
     */
    private String formatErrorMessage(String memTypeExceeded,
        long currentVmemUsage, long vmemLimit,
        long currentPmemUsage, long pmemLimit,
        Map<Integer, Long> currentGmemUsage,
        Map<Integer, Long> gmemLimit,
        String pId, ContainerId containerId, ResourceCalculatorProcessTree pTree) {
      return String.format(Locale.ROOT,
          "Container [pid=%s,containerID=%s] is running beyond %s memory limits. ",
          pId, containerId, memTypeExceeded)
          + "Current usage: "
          + formatUsageString(currentVmemUsage, vmemLimit, currentPmemUsage,
              pmemLimit, currentGmemUsage, gmemLimit)
          + ". Killing container.\n"
          + "Dump of the process-tree for " + containerId + " :\n"
              + pTree.getProcessTreeDump();
    }


    private String formatUsageString(long currentVmemUsage, long vmemLimit,
        long currentPmemUsage, long pmemLimit, Map<Integer, Long> currentGmemUsage,
        Map<Integer, Long> gmemLimit) {
      StringBuilder result = new StringBuilder(formatUsageString(
          currentVmemUsage, vmemLimit, currentPmemUsage, pmemLimit));

      // The ';' is appended first and trimmed on every return path, so the result never ends with
      // a separator.
      result.append(";");
      // GPU figures are printed only when every GPU with usage also has a limit; otherwise only
      // the memory part is returned.
      if (currentGmemUsage == null || gmemLimit == null ||
          !gmemLimit.keySet().containsAll(currentGmemUsage.keySet())) {
        return result.substring(0, result.length() - 1);
      }

      for (Map.Entry<Integer, Long> e : currentGmemUsage.entrySet()) {
        int gpuId = e.getKey();
        long used = e.getValue();
        Long limit = gmemLimit.get(gpuId);

        // A negative value or a missing limit marks an unavailable reading; that GPU is logged and
        // left out of the string.
        if (used < 0 || (limit == null) || limit < 0) {
          LOG.warn("Invalid gpu usage: GPU {} {} of {}", gpuId, used, limit);
          continue;
        }

        result.append(String.format(Locale.ROOT, " GPU %d: %sB of %sB memory used;", gpuId,
            StringUtils.TraditionalBinaryPrefix.long2String(used, "", 1),
            StringUtils.TraditionalBinaryPrefix.long2String(limit, "", 1)));
      }

      return result.substring(0, result.length() - 1);
    }

    // Read the memory usage of the docker container from its memory cgroup
    private long getDockerContainerRssMem(ContainerId containerName) {
      // First resolves the full docker id with docker inspect, then reads memory.usage_in_bytes
      // under the docker memory cgroup path; an empty id or empty file gives 0.
      String dockerContainerId = ShellCommandUtil
          .runSystemCmd(new String[]{"docker", "inspect", "--format", "{{.Id}}",
              containerName.toString()});
      if (dockerContainerId == null || dockerContainerId.isEmpty()) {
        LOG.warn("docker container Id is empty");
        return 0;
      }

      LOG.debug("dockerContainerId = {}", dockerContainerId);
      String dockerRssMem = ShellCommandUtil
          .runSystemCmd(new String[]{"cat", "/sys/fs/cgroup/memory/docker/" +
              dockerContainerId + "/memory.usage_in_bytes"});

      long pMemForDocker = 0;
      if (dockerRssMem == null || dockerRssMem.isEmpty()) {
        LOG.warn("container's memory.usage_in_bytes is empty");
      } else {
        pMemForDocker = Long.valueOf(dockerRssMem);
      }

      return pMemForDocker;
    }

    // 判断该容器是否超出允许使用量
    private boolean isDockerMemoryOverLimit(ContainerId containerName,
        long pmem) {

      LOG.debug("isDockerMemoryOverLimit start, containerName = {} pmemLimit = {}",
          containerName, pmem);

      // True only when the cgroup reading is strictly above the limit; a failed read gives 0, so
      // the pmem kill is then skipped for this docker container.
      long pMemForDocker = getDockerContainerRssMem(containerName);

      LOG.debug("pMemForDocker: {} pmemLimit: {}", pMemForDocker, pmem);
      //超出
      if (pMemForDocker > pmem) {
        LOG.warn("docker container: {} current memory: {} over limit: {}",
            containerName, pMemForDocker, pmem);
        return true;
      }

      return false;
    }

    /**
     * Asks docker for the container's root PID; a null result leaves monitorDocker returning null,
     * and the lookup is tried again on the next pass.
     */
    private String getDockerRootPID(ContainerId containerId) {
      String[] commands = {"docker", "inspect", "--format",
          "{{ .State.Pid }}", containerId.toString()};

      return ShellCommandUtil.runSystemCmd(commands);
    }

    private ResourceCalculatorProcessTree monitorDocker(ContainerId containerId,
        Map<Integer, GpuMemoryStat> gpuStat) {
      ProcessTreeInfo ptInfo = trackingDockerContainers.get(containerId);

      if (ptInfo == null) {
        return null;
      }

      String pId = ptInfo.getPID();

      // Look up the docker root pid while it is not known yet
      if (pId == null) {
        // The lookup runs every pass until a PID comes back; the tree is then built once and
        // reused on later passes.
        pId = getDockerRootPID(containerId);
        if (pId != null) {
          LOG.info("Tracking docker ProcessTree {} for the first time," +
              " ContainerID={}", pId, containerId);
          ResourceCalculatorProcessTree pt =ResourceCalculatorProcessTree
              .getResourceCalculatorProcessTree(pId, processTreeClass, conf);
          ptInfo.setPid(pId);
          ptInfo.setProcessTree(pt);
        }
      }

      if (pId == null) {
        return null; // process tree could not be found
      }

      LOG.debug("Current ProcessTree for docker container of container {} : " +
              "{} -> {}", containerId, pId,
          ptInfo.getProcessTree() != null ? ptInfo.getProcessTree() : "[]");

      LOG.debug("Constructing ProcessTree for : PID = {} of docker container" +
              " with ContainerID={}", pId, containerId);
      ResourceCalculatorProcessTree pTree = ptInfo.getProcessTree();
      // The docker tree is refreshed here, so the caller's size and CPU reads reflect this pass.
      pTree.updateProcessTree();    // update process-tree
      long currentVmemUsage = pTree.getVirtualMemorySize();
      long currentPmemUsage = pTree.getRssMemorySize();
      // Left empty, so the debug line below shows no GPU figures; the docker GPU usage is read by
      // the caller instead.
      Map<Integer, Long> currentGmemUsage = new HashMap<>();

      long vmemLimit = ptInfo.getVmemLimit();
      long pmemLimit = ptInfo.getPmemLimit();

      // Also stores the GPU limits on the docker entry's own info object.
      Map<Integer, Long> gpuLimit =
          SharedResourceProcessTreeInfo.class.cast(ptInfo).getGpuLimit(gpuStat);

      if (LOG.isDebugEnabled()) {
        LOG.debug(String
            .format(Locale.ROOT, "Memory usage of ProcessTree %s for docker with container-id %s: ",
              pId,
              containerId.toString()) + formatUsageString(currentVmemUsage, vmemLimit,
              currentPmemUsage, pmemLimit, currentGmemUsage, gpuLimit));
      }

      return pTree;
    }
  }

  // return -1 if is container gmem usage is normal
  // otherwise return the index of the first gpu over its limit
  private int isProcessTreeOverLimit(String containerId,
      Map<Integer, Long> currentGpuMemUsage,
      Map<Integer, Long> curGpuMemUsageOfAgedProcesses,
      Map<Integer, Long> vGpuMemLimit) {

    // Any null map, or an empty usage map, means no GPU check and a result of -1. GPUs with a
    // limit but no usage reading are skipped. Limits are visited in the map's iteration order, and
    // the first GPU over its limit is returned.
    if (currentGpuMemUsage != null && curGpuMemUsageOfAgedProcesses != null &&
        vGpuMemLimit != null  && !currentGpuMemUsage.isEmpty() &&
        !curGpuMemUsageOfAgedProcesses.isEmpty()) {

      for (Map.Entry<Integer, Long> e : vGpuMemLimit.entrySet()) {
        Integer gpuId = e.getKey();
        Long limit = e.getValue();
        Long curUsage = currentGpuMemUsage.get(gpuId);
        Long curAgedUsage = curGpuMemUsageOfAgedProcesses.get(gpuId);
        if (curUsage == null || curAgedUsage == null) {
          LOG.warn("Unable to get current GPU {} usage for container {}",
              gpuId, containerId);
          continue;
        }

        // Delegates to the single-value overload, which weighs the current usage against the
        // aged-process usage.
        if (isProcessTreeOverLimit(containerId, curUsage, curAgedUsage, limit)) {
          return gpuId;
        }
      }
    }

    return -1;
  }

  @Override
  protected void updateContainerMetrics(ContainersMonitorEvent monitoringEvent) {
    // Only the start, stop and change events touch the shared-resource metrics; stop also hands
    // the event to the base class.
    if (!containerMetricsEnabled || monitoringEvent == null) {
      return;
    }
    ContainerId containerId = monitoringEvent.getContainerId();
    switch (monitoringEvent.getType()) {
    case START_MONITORING_CONTAINER:
      ContainerMetricsWithSharedResource usageMetrics =
          ContainerMetricsWithSharedResource.forContainer(
              containerId, containerMetricsPeriodMs,
              containerMetricsUnregisterDelayMs);
      ContainerStartMonitoringEvent startEvent =
          (ContainerStartMonitoringEvent) monitoringEvent;
      usageMetrics.recordStateChangeDurations(
          startEvent.getLaunchDuration(),
          startEvent.getLocalizationDuration());
      int cpuVcores = startEvent.getCpuVcores();
      // Limits arrive in bytes and are stored in MiB, e.g. 4294967296 >> 20 = 4096.
      int vmemLimitMBs = (int) (startEvent.getVmemLimit() >> 20);
      int pmemLimitMBs = (int) (startEvent.getPmemLimit() >> 20);
      usageMetrics.recordResourceLimit(
          vmemLimitMBs, pmemLimitMBs, cpuVcores);
      break;
    case STOP_MONITORING_CONTAINER:
      usageMetrics = ContainerMetricsWithSharedResource.forContainer(
          containerId, containerMetricsPeriodMs,
          containerMetricsUnregisterDelayMs);
      usageMetrics.finished();
      super.updateContainerMetrics(monitoringEvent);
      break;
    case CHANGE_MONITORING_CONTAINER_RESOURCE:
      usageMetrics = ContainerMetricsWithSharedResource.forContainer(
          containerId, containerMetricsPeriodMs,
          containerMetricsUnregisterDelayMs);
      ChangeMonitoringContainerResourceEvent changeEvent =
          (ChangeMonitoringContainerResourceEvent) monitoringEvent;
      Resource resource = changeEvent.getResource();
      // The change event's memory is used as MiB as is, and vmem is derived from vmemRatio, e.g.
      // 2048 × 2.1 = 4300.8, cut to 4300.
      pmemLimitMBs = (int)  resource.getMemorySize();
      vmemLimitMBs = (int) (pmemLimitMBs * vmemRatio);
      cpuVcores = resource.getVirtualCores();
      usageMetrics.recordResourceLimit(vmemLimitMBs, pmemLimitMBs, cpuVcores);
      // Unregister should be handled by stop monitoring container.
      // If you want to register new container, create a new one with
      // START_MONITORING_CONTAINER event.
      break;
    default:
      break;
    }
  }

  public boolean isGpuMemCheckEnabled() {
    return gpuMemCheckEnabled;
  }

  @Override
  protected void onStopMonitoringContainer(
      ContainersMonitorEvent monitoringEvent, ContainerId containerId) {
    super.onStopMonitoringContainer(monitoringEvent, containerId);
    // The docker entry is dropped along with the base tracking, so monitorDocker stops measuring
    // it.
    trackingDockerContainers.remove(containerId);
  }

  @Override
  protected void onStartMonitoringContainer(
      ContainersMonitorEvent monitoringEvent, ContainerId containerId) {
    ContainerStartMonitoringEvent startEvent =
        (ContainerStartMonitoringEvent) monitoringEvent;
    LOG.info("Starting resource-monitoring for {}", containerId);
    updateContainerMetrics(monitoringEvent);
    // The environment comes from the container in the node context; the same map feeds the GPU
    // share parsing and the docker-image check.
    Map<String, String> env  = context.getContainers().get(containerId).getLaunchContext().getEnvironment();
    // Both entries start with no PID and no tree; the base initialization fills the first, and
    // monitorDocker fills the docker one.
    trackingContainers.put(containerId, new SharedResourceProcessTreeInfo(containerId, null, null,
                                      startEvent.getVmemLimit(), startEvent.getPmemLimit(),
                                      startEvent.getCpuVcores(), env));
    if (isDockerWrapper(containerId)) {
      // A separate info object is created, so the docker tree's PID and tree never overwrite the
      // container's own.
      trackingDockerContainers.put(containerId,
          new SharedResourceProcessTreeInfo(containerId, null, null,
                                        startEvent.getVmemLimit(), startEvent.getPmemLimit(),
                                        startEvent.getCpuVcores(), env));
    }
  }

  private boolean isDockerWrapper(ContainerId containerId) {
    Map<String, String> env  = context.getContainers().get(containerId).getLaunchContext().getEnvironment();
    String dockerImage = env.get(SharedResourceConstants.BATCH_DOCKER_IMAGE);
    LOG.info("Docker Image for container {} : {}", containerId, dockerImage);
    // Only a non-empty docker image value marks a container for docker tracking.
    if (dockerImage != null && !dockerImage.isEmpty()) {
      return true;
    }

    return false;
  }
  /**
   * Sums every GPU's limit, e.g. {0=4 GiB, 1=2 GiB} gives 6 GiB; null gives 0.
   */
  private long getAggregatedGpuLimit(Map<Integer, Long> gpuLimit) {
    long totalLimit = 0;
    if (gpuLimit == null) {
     return totalLimit;
    }

    for (Long val : gpuLimit.values()) {
      totalLimit += val;
    }

    return totalLimit;
  }

  private void recordMetricsTags(ProcessTreeInfo ptInfo, ContainerId containerId) {
    if (!containerMetricsEnabled) {
      return;
    }

    ContainerMetricsWithSharedResource usageMetrics =
        ContainerMetricsWithSharedResource.forContainer(
            containerId, containerMetricsPeriodMs,
            containerMetricsUnregisterDelayMs);
    Map<Integer, GpuMemoryStat> gpuStat = gpuAPI.getGpuMemoryStat();
    // This is the first getGpuLimit call on each pass, so the stored limits exist even for
    // containers whose measurement is skipped later.
    int gmemLimit = (int)(getAggregatedGpuLimit(
            SharedResourceProcessTreeInfo.class.cast(ptInfo).getGpuLimit(gpuStat)) >> 20);
    usageMetrics.recordGpuMemLimit(gmemLimit);

    ApplicationId appId = containerId.getApplicationAttemptId().getApplicationId();
    usageMetrics.recordApplicationId(appId.toString());

    Map envs = (context.getContainers().get(containerId).getLaunchContext().getEnvironment());
    LOG.debug("env:{}", envs);

    boolean isSubTask = envs.containsKey(SharedResourceConstants.BATCH_SUBTASK_NAME);

    // A container whose id ends in 0001 and has no subtask name gets no further tags

    if (!isSubTask && containerId.toString().endsWith("0001")) {
      return;
    }

    if (isSubTask) {
      // The tag values are read from the raw environment map and written as strings.
      usageMetrics.recordTaskName(envs.get(SharedResourceConstants.BATCH_SUBTASK_NAME).toString());
    }

    if (envs.containsKey(SharedResourceConstants.BATCH_SUBTASK_INDEX)) {
      usageMetrics.recordTaskIndex(envs.get(SharedResourceConstants.BATCH_SUBTASK_INDEX).toString());
    }

    if (envs.containsKey(SharedResourceConstants.YARN_GPU_DEVICES)) {
      usageMetrics.recordAllocatedGpus(envs.get(SharedResourceConstants.YARN_GPU_DEVICES).toString());
    }

    // The model name of every listed device is recorded on each container's metrics, not just the
    // devices assigned to it.
    for (int i : gpuAPI.getDeviceIndexList()) {
      usageMetrics.recordGpuModel(i, gpuAPI.getModelName(i));
    }
  }
}
