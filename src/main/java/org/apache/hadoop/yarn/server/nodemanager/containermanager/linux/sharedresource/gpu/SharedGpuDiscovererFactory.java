/*
 * Picks a GPU discoverer by trying each NativeLibraryType in declaration order: JNA loads the
 * named native library onto its interface, and the matching discoverer class is built around the
 * first handle that loads. Each failure is logged and the next type is tried. When no library
 * loads, the caller gets null, which SharedGpuAPI turns into empty lists, empty strings or NORMAL
 * health.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu.AscendNpuDiscoverer;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.ascendnpu.DsmlLibrary;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu.NvGpuDiscoverer;
import org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu.NvmlLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a GPU discoverer from the first supported native library that
 * can be loaded.
 */
class SharedGpuDiscovererFactory {

  private static final Logger LOG = LoggerFactory
      .getLogger(SharedGpuDiscovererFactory.class);

  private static final String NV_GPU_LIB_FILE_NAME = "nvidia-ml";
  private static final String ASCEND_NPU_LIB_FILE_NAME = "drvdsmi_host";

  /**
   * A static method for the factory to detect the hardware features.
   */
  static SharedGpuDiscoverer getGpuDiscoverer() {
    return tryLoadLibrary();
  }

  /**
   * Load the library file dynamically.
   **/
  private static SharedGpuDiscoverer tryLoadLibrary() {
    // Declaration order of the enum sets the priority: once one library loads and its discoverer
    // is built, the types after it are never tried.
    for (NativeLibraryType type : NativeLibraryType.values()) {
      try {
        // JNA throws UnsatisfiedLinkError when the library cannot be found, which the catch below
        // handles; the null check is a further guard against a missing handle.
        Library libHandle = Native.loadLibrary(
            type.getType(), type.getLibraryClass());
        if (libHandle == null) {
          continue;
        }

        // Construct the discoverer and pass the library handler into it
        return type.getDiscovererClass().getConstructor(Library.class)
            .newInstance(libHandle);
      } catch (Exception | UnsatisfiedLinkError exp) {
        // Log the failure and try the next library
        LOG.warn("Unable to start GPU discoverer for {}, error message: {}",
            type.getType(), exp.getMessage());
      }
    }
    // Null here means no supported library loaded on this node.
    return null;
  }

  /**
   * Supported Native Libraries
   */
  private enum NativeLibraryType {

    /**
     * Each constant ties together the library file name passed to JNA, the JNA interface the
     * library is mapped onto, and the discoverer that wraps it.
     */
    NVGPU_NVML_LIBRARY(NV_GPU_LIB_FILE_NAME, NvmlLibrary.class,
        NvGpuDiscoverer.class),
    ASCENDNPU_DSMI_LIBRARY(ASCEND_NPU_LIB_FILE_NAME, DsmlLibrary.class,
            AscendNpuDiscoverer.class);

    private final String type;
    private Class<? extends Library> libClass;
    private Class<? extends SharedGpuDiscoverer> discovererClass;

    NativeLibraryType(String type, Class<? extends Library> libClass,
        Class<? extends SharedGpuDiscoverer> discovererClass) {
      this.type = type;
      this.libClass = libClass;
      this.discovererClass = discovererClass;
    }

    String getType() {
      return this.type;
    }

    Class<? extends Library> getLibraryClass() {
      return this.libClass;
    }

    Class<? extends SharedGpuDiscoverer> getDiscovererClass() {
      return this.discovererClass;
    }
  }
}
