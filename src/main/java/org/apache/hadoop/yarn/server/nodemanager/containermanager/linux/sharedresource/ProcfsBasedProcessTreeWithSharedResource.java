/*
 * Tracks how many process-tree refreshes each process of a container has survived, and adds up the
 * GPU memory those processes use. updateProcessTree must run first: it refreshes the inherited
 * tree and then rebuilds the age map, which the GPU methods read. getGpuMemorySize picks one of
 * two paths from the first GPU's stat. Where GPUs report usage per process, it sums each
 * old-enough process's usage on every GPU. Otherwise it counts the whole used memory of each
 * allocated GPU, but only once every process is old enough. Both paths add into the caller's
 * per-GPU map.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.GpuMemoryStat;
import org.apache.hadoop.yarn.util.ProcfsBasedProcessTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcfsBasedProcessTreeWithSharedResource extends ProcfsBasedProcessTree {
    private static final Logger LOG = LoggerFactory.getLogger(ProcfsBasedProcessTreeWithSharedResource.class);

    /**
     * Age of each process of the tree in updates: 1 when first seen, one more on each later update.
     */
    private final Map<String, Integer> pidVsAge = new HashMap<>();

    public ProcfsBasedProcessTreeWithSharedResource(String pid) {
        super(pid);
    }

    @Override
    public void updateProcessTree() {
        // The parent refresh runs first so getCurrentProcessIDs lists the current tree. A pid seen
        // in three refreshes in a row ends with age 3.
        super.updateProcessTree();
        Map<String, Integer> ages = new HashMap<>();
        for (String pid : getCurrentProcessIDs()) {
            Integer age = pidVsAge.get(pid);
            ages.put(pid, age == null ? 1 : age + 1);
        }
        // Replacing the whole map, rather than updating in place, drops pids that have left the
        // tree, so a reused pid starts again at age 1.
        pidVsAge.clear();
        pidVsAge.putAll(ages);
    }

    public long getGpuMemorySize(Map<Integer, ?> gpuStat, Map<Integer, ?> allocateGpus, Map<Integer,Long> outPerGpuUsage) {
        // An age threshold of 0 counts every tracked process, since ages start at 1.
        return getGpuMemorySize(0, gpuStat, allocateGpus, outPerGpuUsage);
    }

    public long getGpuMemorySize(int olderThanAge, Map<Integer, ?> gpuStat, Map<Integer, ?> allocateGpus, Map<Integer,Long> curGpuUsage) {
        LOG.debug("GPU Stat: {}, olderThanAge: {}, allocateGpus: {}, curGpuUsage: {}, processTree: {}", gpuStat, olderThanAge, allocateGpus, curGpuUsage, processTree.values().size());
        // Returns 0 without touching curGpuUsage on empty stats, a null output map or an empty
        // tree. Otherwise curGpuUsage is added to, not reset, so stale entries in it carry over.
        if(gpuStat.isEmpty() || curGpuUsage == null || processTree.isEmpty()) {
            return 0;
        }
        // Only the first GPU's stat is checked, so all GPUs are taken to share its per-process
        // reporting ability.
        if(!GpuMemoryStat.class.cast(gpuStat.values().iterator().next()).isSupportProcessUsage()) {
            return getGpuMemorySizeByGpuId(olderThanAge, gpuStat, allocateGpus, curGpuUsage);
        } else {
            return getGpuMemorySizeByPid(olderThanAge, gpuStat, curGpuUsage);
        }
    }

    /**
     * A process with an age equal to or below olderThanAge makes the whole result 0. For example,
     * with olderThanAge 2 and ages {a:3, b:2}, it returns 0 and curGpuUsage is left unchanged.
     */
    private long getGpuMemorySizeByGpuId(int olderThanAge, Map<Integer, ?> gpuStat, Map<Integer, ?> allocateGpus, Map<Integer,Long> curGpuUsage) {
        if(allocateGpus == null || allocateGpus.isEmpty()) {
            return 0;
        }
        for (Map.Entry<String, Integer> p : pidVsAge.entrySet()) {
            if (p.getValue() <= olderThanAge) {
                LOG.debug("Process {} age {} small than {}", p.getKey(), p.getValue(), olderThanAge);
                return 0;
            }
        }

        long total = 0;
        for(Map.Entry<Integer, ?> e : allocateGpus.entrySet()) {
            int gpuId = e.getKey();
            // Every allocated GPU id needs an entry in gpuStat. A GPU's total used memory is
            // counted in full, whichever processes hold it.
            long val = GpuMemoryStat.class.cast(gpuStat.get(e.getKey())).getUsedMem();
            // GPUs with no used memory are skipped, so they get no entry in curGpuUsage.
            if(val == 0) {
                continue;
            }
            // Adds to whatever the caller already holds: {0:100} plus 50 used on GPU 0 gives
            // {0:150}.
            Long preVal = curGpuUsage.get(gpuId);
            if (preVal == null) {
                preVal = val;
            } else {
                preVal += val;
            }
            curGpuUsage.put(gpuId, preVal);
            total += val;
        }
        LOG.debug("Total GPU Usage: {}, Per GPU: {}. ", total, curGpuUsage);
        return total;
    }

    private long getGpuMemorySizeByPid(int olderThanAge, Map<Integer, ?> gpuStat, Map<Integer, Long> curGpuUsage) {
        long total = 0;
        for (Map.Entry<String, Integer> p : pidVsAge.entrySet()) {
            // Unlike the whole-GPU path, a young process is only skipped, and older ones are still
            // counted.
            if (p.getValue() <= olderThanAge) {
                continue;
            }

            for(Map.Entry<Integer, ?> e : gpuStat.entrySet()) {
                int gpuId = e.getKey();
                // Each GPU's usage map is keyed by pid string. With gpu0 {p:200} and gpu1 lacking
                // p, p adds 200 to the total and to curGpuUsage[0] only.
                Long val = GpuMemoryStat.class.cast(e.getValue()).getUsage().get(p.getKey());
                if (val == null) {
                    continue;
                }
                Long preVal = curGpuUsage.get(gpuId);
                if (preVal == null) {
                    preVal = val;
                } else {
                    preVal += val;
                }
                curGpuUsage.put(gpuId, preVal);
                total += val;
            }
        }

        LOG.debug("Total GPU Usage: {}, Per GPU: {}", total, curGpuUsage);
        return total;
    }
}
