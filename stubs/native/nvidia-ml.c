/*
 * Stand-in for NVIDIA's libnvidia-ml (NVML): the eight functions NvmlLibrary binds, with the
 * struct layouts of NvmlPciInfo, NvmlProcessInfo and NvmlMemoryt. No GPU is touched: every call
 * reads the devices and per-process usage again from the text file that the environment
 * variable GPU_STANDIN_FILE names, one item per line:
 *   gpu <index> <name> <uuid> <pci-bus-id, as 0000:3b:00.0> <total-bytes> <used-bytes>
 *   proc <gpu-index> <pid> <used-bytes>
 * Built by the Maven build into target/native/libnvidia-ml.so.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define INVALID_ARGUMENT 2
#define NOT_FOUND 6
#define INSUFFICIENT_SIZE 7
#define MAX_GPUS 32
#define MAX_PROCS 256

typedef struct { char busId[16]; int domain; int bus; int device; int pciDeviceId; int pciSubSystemId; } PciInfo;
typedef struct { int pid; long long usedGpuMemory; } ProcessInfo;
typedef struct { long long total; long long free; long long used; } Memory;

typedef struct { int index; char name[96]; char uuid[96]; char busId[16]; long long total; long long used; } Gpu;
typedef struct { int gpu; int pid; long long used; } Proc;

static Gpu gpus[MAX_GPUS];
static int gpuCount;
static Proc procs[MAX_PROCS];
static int procCount;

static int load(void) {
  const char *path = getenv("GPU_STANDIN_FILE");
  FILE *file = path == NULL ? NULL : fopen(path, "r");
  char line[512];
  gpuCount = 0;
  procCount = 0;
  if (file == NULL) {
    return NOT_FOUND;
  }
  while (fgets(line, sizeof line, file) != NULL) {
    Gpu *g = &gpus[gpuCount];
    Proc *p = &procs[procCount];
    if (gpuCount < MAX_GPUS && sscanf(line, "gpu %d %95s %95s %15s %lld %lld", &g->index, g->name,
        g->uuid, g->busId, &g->total, &g->used) == 6) {
      gpuCount++;
    } else if (procCount < MAX_PROCS
        && sscanf(line, "proc %d %d %lld", &p->gpu, &p->pid, &p->used) == 3) {
      procCount++;
    }
  }
  fclose(file);
  return SUCCESS;
}

/* A device handle is its position in the file plus one, so it is never NULL. */
static Gpu *device(void *handle) {
  long position = (long) handle - 1;
  if (load() != SUCCESS || position < 0 || position >= gpuCount) {
    return NULL;
  }
  return &gpus[position];
}

static int copyText(char *out, long length, const char *text) {
  if (out == NULL || length <= (long) strlen(text)) {
    return INSUFFICIENT_SIZE;
  }
  strcpy(out, text);
  return SUCCESS;
}

int nvmlInit(void) {
  return load();
}

int nvmlDeviceGetCount(unsigned int *count) {
  int ret = load();
  if (ret == SUCCESS) {
    *count = gpuCount;
  }
  return ret;
}

int nvmlDeviceGetHandleByIndex(long index, void **handle) {
  int i;
  int ret = load();
  if (ret != SUCCESS) {
    return ret;
  }
  for (i = 0; i < gpuCount; i++) {
    if (gpus[i].index == index) {
      *handle = (void *) (long) (i + 1);
      return SUCCESS;
    }
  }
  return INVALID_ARGUMENT;
}

int nvmlDeviceGetPciInfo(void *handle, PciInfo *pci) {
  Gpu *g = device(handle);
  if (g == NULL) {
    return INVALID_ARGUMENT;
  }
  memset(pci, 0, sizeof *pci);
  strncpy(pci->busId, g->busId, sizeof pci->busId - 1);
  sscanf(g->busId, "%x:%x:%x", (unsigned int *) &pci->domain, (unsigned int *) &pci->bus,
      (unsigned int *) &pci->device);
  return SUCCESS;
}

int nvmlDeviceGetName(void *handle, char *name, long length) {
  Gpu *g = device(handle);
  return g == NULL ? INVALID_ARGUMENT : copyText(name, length, g->name);
}

int nvmlDeviceGetUUID(void *handle, char *uuid, int length) {
  Gpu *g = device(handle);
  return g == NULL ? INVALID_ARGUMENT : copyText(uuid, length, g->uuid);
}

int nvmlDeviceGetComputeRunningProcesses(void *handle, unsigned int *count, ProcessInfo *infos) {
  Gpu *g = device(handle);
  unsigned int needed = 0;
  int i;
  if (g == NULL) {
    return INVALID_ARGUMENT;
  }
  for (i = 0; i < procCount; i++) {
    if (procs[i].gpu == g->index) {
      needed++;
    }
  }
  if (*count < needed) {
    *count = needed;
    return INSUFFICIENT_SIZE;
  }
  *count = 0;
  for (i = 0; i < procCount; i++) {
    if (procs[i].gpu == g->index) {
      infos[*count].pid = procs[i].pid;
      infos[*count].usedGpuMemory = procs[i].used;
      (*count)++;
    }
  }
  return SUCCESS;
}

int nvmlDeviceGetMemoryInfo(void *handle, Memory *memory) {
  Gpu *g = device(handle);
  if (g == NULL) {
    return INVALID_ARGUMENT;
  }
  memory->total = g->total;
  memory->used = g->used;
  memory->free = g->total - g->used;
  return SUCCESS;
}
