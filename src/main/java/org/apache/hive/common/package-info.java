/**
 * Package annotation carrying build metadata for org.apache.hive.common.
 */
@HiveVersionAnnotation(version = "3.1.0-hw-ei-310012", shortVersion = "3.1.0", revision = "1b145a31387deeb13363d4a07c99214705f8d458", branch = "", user = "", date = "", url = "", srcChecksum = "")
package org.apache.hive.common;
