package com.huawei.mrs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps users to IAM agencies from a local file of lines "user:alice=A" and "group:g=B"; blank
 * lines and lines starting with # are skipped.
 */
public final class AgencyMappingLoader {
    private static final Logger LOG = LoggerFactory.getLogger(AgencyMappingLoader.class);

    private AgencyMappingLoader() {
    }

    /**
     * @return the agency of the user's entry, else of the first of its groups that has one; null
     *     when none matches or the file cannot be read
     */
    public static String matchMappingAgent(UserGroupInformation ugi, String localPath) {
        // The file is read again on every call; nothing is cached.
        Map<String, String> mapping = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(localPath), StandardCharsets.UTF_8)) {
                line = line.trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines whose key before '=' is empty.
                if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                    // Split at the first '=', so an agency may contain '='. A repeated key keeps
                    // its last value.
                    mapping.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            LOG.warn("Cannot read the agency mapping {}", localPath, e);
            return null;
        }
        // A user entry wins over every group entry.
        String agency = mapping.get("user:" + ugi.getShortUserName());
        if (agency != null) {
            return agency;
        }
        // Groups are tried in getGroupNames order, and the first one with an entry wins.
        for (String group : ugi.getGroupNames()) {
            agency = mapping.get("group:" + group);
            if (agency != null) {
                return agency;
            }
        }
        return null;
    }
}
