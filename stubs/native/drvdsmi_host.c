/*
 * Stand-in for the Ascend NPU driver library libdrvdsmi_host (DSMI): the eight functions
 * DsmlLibrary binds, with the struct layouts of AscendPciInfo and AscendMemoryInfo. No NPU is
 * touched: every call reads the devices again from the text file that the environment variable
 * NPU_STANDIN_FILE names, one item per line:
 *   npu <id> <memory-MB> <memory-utilization-percent> <bus> <device> <function> <health>
 *   error <id> <code> <text>
 * with bus, device, function and code in hex. Built by the Maven build into
 * target/native/libdrvdsmi_host.so.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define FAILED -1
#define MAX_NPUS 32
#define MAX_ERRORS 64

typedef struct { int deviceid; int venderid; int subvenderid; int subdeviceid; int bdfDeviceid; int bdfBusid; int bdfFuncid; } PciInfo;
typedef struct { int memorySize; } MemoryInfo;

typedef struct { int id; int memory; int utilization; unsigned int bus; unsigned int device; unsigned int function; int health; } Npu;
typedef struct { int id; unsigned int code; char text[128]; } Error;

static Npu npus[MAX_NPUS];
static int npuCount;
static Error errors[MAX_ERRORS];
static int errorCount;

static int load(void) {
  const char *path = getenv("NPU_STANDIN_FILE");
  FILE *file = path == NULL ? NULL : fopen(path, "r");
  char line[512];
  npuCount = 0;
  errorCount = 0;
  if (file == NULL) {
    return FAILED;
  }
  while (fgets(line, sizeof line, file) != NULL) {
    Npu *n = &npus[npuCount];
    Error *e = &errors[errorCount];
    if (npuCount < MAX_NPUS && sscanf(line, "npu %d %d %d %x %x %x %d", &n->id, &n->memory,
        &n->utilization, &n->bus, &n->device, &n->function, &n->health) == 7) {
      npuCount++;
    } else if (errorCount < MAX_ERRORS
        && sscanf(line, "error %d %x %127[^\n]", &e->id, &e->code, e->text) == 3) {
      errorCount++;
    }
  }
  fclose(file);
  return SUCCESS;
}

static Npu *find(int id) {
  int i;
  if (load() != SUCCESS) {
    return NULL;
  }
  for (i = 0; i < npuCount; i++) {
    if (npus[i].id == id) {
      return &npus[i];
    }
  }
  return NULL;
}

int dsmi_get_device_count(int *count) {
  if (load() != SUCCESS) {
    return FAILED;
  }
  *count = npuCount;
  return SUCCESS;
}

int dsmi_list_device(int *ids, int count) {
  int i;
  if (load() != SUCCESS || count < npuCount) {
    return FAILED;
  }
  for (i = 0; i < npuCount; i++) {
    ids[i] = npus[i].id;
  }
  return SUCCESS;
}

int dsmi_get_pcie_info(int id, PciInfo *pci) {
  Npu *n = find(id);
  if (n == NULL) {
    return FAILED;
  }
  memset(pci, 0, sizeof *pci);
  pci->bdfBusid = n->bus;
  pci->bdfDeviceid = n->device;
  pci->bdfFuncid = n->function;
  return SUCCESS;
}

/* Only the memory rate (device type 1) is kept by the file. */
int dsmi_get_device_utilization_rate(int id, int deviceType, unsigned int *rate) {
  Npu *n = find(id);
  if (n == NULL || deviceType != 1) {
    return FAILED;
  }
  *rate = n->utilization;
  return SUCCESS;
}

int dsmi_get_memory_info(int id, MemoryInfo *memory) {
  Npu *n = find(id);
  if (n == NULL) {
    return FAILED;
  }
  memory->memorySize = n->memory;
  return SUCCESS;
}

int dsmi_get_device_health(int id, unsigned int *health) {
  Npu *n = find(id);
  if (n == NULL) {
    return FAILED;
  }
  *health = n->health;
  return SUCCESS;
}

int dsmi_get_device_errorcode(int id, int *count, unsigned int *codes) {
  int i;
  if (find(id) == NULL) {
    return FAILED;
  }
  *count = 0;
  for (i = 0; i < errorCount; i++) {
    if (errors[i].id == id) {
      codes[(*count)++] = errors[i].code;
    }
  }
  return SUCCESS;
}

int dsmi_query_errorstring(int id, unsigned int code, unsigned char *text, int length) {
  int i;
  if (load() != SUCCESS) {
    return FAILED;
  }
  for (i = 0; i < errorCount; i++) {
    if (errors[i].id == id && errors[i].code == code && (int) strlen(errors[i].text) < length) {
      strcpy((char *) text, errors[i].text);
      return SUCCESS;
    }
  }
  return FAILED;
}
