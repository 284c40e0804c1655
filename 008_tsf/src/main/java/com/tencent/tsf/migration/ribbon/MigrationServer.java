package com.tencent.tsf.migration.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.Map;

/**
 * A Ribbon server found by a discovery client of another registry than TSF's, during a migration:
 * the description of that client and the instance's metadata.
 */
public class MigrationServer extends Server {

    private final String description;

    private final Map<String, String> metadata;

    public MigrationServer(String host, int port, String description, Map<String, String> metadata) {
        super(host, port);
        this.description = description;
        this.metadata = metadata;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
