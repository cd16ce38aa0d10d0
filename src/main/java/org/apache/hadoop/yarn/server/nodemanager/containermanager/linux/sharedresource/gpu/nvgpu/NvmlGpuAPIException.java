/*
 * Carries an NVML status code as a checked exception with a readable message. The int constructor
 * maps the code to its NvmlError name and throws a new instance built with the message
 * constructor, so `throw new NvmlGpuAPIException(ret)` propagates that inner instance. SUCCESS and
 * INSUFFICIENT_SIZE expose the two codes the discoverer compares against.
 */
package org.apache.hadoop.yarn.server.nodemanager.containermanager.linux.sharedresource.gpu.nvgpu;

public class NvmlGpuAPIException extends Exception {

  protected static final int SUCCESS = NvmlError.SUCCESS.index();
  protected static final int INSUFFICIENT_SIZE =
          NvmlError.INSUFFICIENT_SIZE.index();

  /**
   * -1 means no known code matched; the message-only constructor leaves it at -1.
   */
  private int errorNum = -1;

  protected NvmlGpuAPIException(String msg) {
    super(msg);
  }

  /**
   * Example: 7 matches INSUFFICIENT_SIZE and gives "NVML_ERROR_INSUFFICIENT_SIZE (7)"; 42 matches
   * nothing, keeps errorNum at -1 on this object and gives "Unknown Error (42)".
   */
  protected NvmlGpuAPIException(int errorNum) throws NvmlGpuAPIException {
    String error = "";
    for (NvmlError err : NvmlError.values()) {
      if (err.index() == errorNum) {
        this.errorNum = errorNum;
        error = err.message();
        break;
      }
    }
    if (this.errorNum == -1) {
      error = "Unknown Error";
    }
    error = error + " (" + errorNum + ")";
    NvmlGpuAPIException exp = new NvmlGpuAPIException(error);
    // The thrown instance stores the raw code even when it matched no constant.
    exp.errorNum = errorNum;
    throw exp;
  }

  /**
   * Each constant pairs a numeric status returned by the NVML calls with its symbolic name; the
   * lookup scans in declaration order and stops at the first matching index.
   */
  enum NvmlError {
    SUCCESS(0, "NVML_SUCCESS"),
    UNINITIALIZED(1, "NVML_ERROR_UNINITIALIZED"),
    INVALID_ARGUMENT(2, "NVML_ERROR_INVALID_ARGUMENT"),
    NOT_SUPPORTED(3, "NVML_ERROR_NOT_SUPPORTED"),
    NO_PERMISSION(4, "NVML_ERROR_NO_PERMISSION"),
    ALREADY_INITIALIZED(5, "NVML_ERROR_ALREADY_INITIALIZED"),
    NOT_FOUND(6, "NVML_ERROR_NOT_FOUND"),
    INSUFFICIENT_SIZE(7, "NVML_ERROR_INSUFFICIENT_SIZE"),
    INSUFFICIENT_POWER(8, "NVML_ERROR_INSUFFICIENT_POWER"),
    DRIVER_NOT_LOADED(9, "NVML_ERROR_DRIVER_NOT_LOADED"),
    TIMEOUT(10, "NVML_ERROR_TIMEOUT"),
    IRQ_ISSUE(11, "NVML_ERROR_IRQ_ISSUE"),
    LIBRARY_NOT_FOUND(12, "NVML_ERROR_LIBRARY_NOT_FOUND"),
    FUNCTION_NOT_FOUND(13, "NVML_ERROR_FUNCTION_NOT_FOUND"),
    CORRUPTED_INFOROM(14, "NVML_ERROR_CORRUPTED_INFOROM"),
    GPU_IS_LOST(15, "NVML_ERROR_GPU_IS_LOST"),
    RESET_REQUIRED(16, "NVML_ERROR_RESET_REQUIRED"),
    OPERATING_SYSTEM(17, "NVML_ERROR_OPERATING_SYSTEM"),
    LIB_RM_VERSION_MISMATCH(18, "NVML_ERROR_LIB_RM_VERSION_MISMATCH"),
    ERROR_IN_USE(19, "NVML_ERROR_IN_USE"),
    MEMORY(20, "NVML_ERROR_MEMORY"),
    NO_DATA(21, "NVML_ERROR_NO_DATA"),
    VGPU_ECC_NOT_SUPPORTED(22, "NVML_ERROR_VGPU_ECC_NOT_SUPPORTED"),
    UNKNOWN(999, "NVML_ERROR_UNKNOWN");

    private int index;
    private String message;

    NvmlError(int index, String message) {
      this.index = index;
      this.message = message;
    }

    protected final int index() {
      return index;
    }

    protected final String message() {
      return message;
    }
  }
}
