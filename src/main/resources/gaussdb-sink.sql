-- Tables that GaussdbSink (nodemanager.containermanager.sharedresourcemonitor) writes to.
CREATE TABLE cluster_capability (
  sink_time timestamp,
  node_id varchar,
  gpu_model varchar,
  mem int,
  cpu int,
  gpu_amt int,
  gpu_health varchar
);

CREATE TABLE resource_view (
  sink_time timestamp,
  application_id varchar,
  task_name varchar,
  task_index varchar,
  node_id varchar,
  instance_id varchar,
  cpu int,
  mem int,
  gpu_index int[],
  gpu_mem int[],
  gpu_model varchar,
  gpu_info text
);
