/*
 * Binds tsf.migration.subscribes and decides, by case-insensitive substring match, whether a
 * description falls outside those subscriptions.
 */
package com.tencent.tsf.discovery;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("tsf.migration")
public class MigrationProperties {
    private List<String> subscribes;

    public List<String> getSubscribes() {
        return subscribes;
    }

    public void setSubscribes(List<String> subscribes) {
        this.subscribes = subscribes;
    }

    /**
     * A null or empty list excludes nothing; otherwise a description is kept if it contains any
     * entry, e.g. entry "consul" keeps "Consul-A" but excludes "zk-b".
     */
    public boolean shouldExclude(String description) {
        if(null == getSubscribes() || getSubscribes().isEmpty()) {
            return false;
        }

        for(String str : getSubscribes()) {
            if(description.toUpperCase().contains(str.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MigrationProperties{" +
                "subscribes=" + subscribes +
                '}';
    }
}
