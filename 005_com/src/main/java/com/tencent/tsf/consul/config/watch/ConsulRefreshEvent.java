package com.tencent.tsf.consul.config.watch;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/**
 * 当文件发生变化时，spring cloud consul config会通过springboot事件机制发布此事件
 *
 */
public class ConsulRefreshEvent extends ApplicationEvent {

    private static final long serialVersionUID = 6582279027476444363L;

    /**
     * Full property-name to value snapshot, not only changed keys; the listener diffs it against
     * its previous snapshot.
     */
    private Map<String, Object> refreshData;

    /**
     * Create a new ApplicationEvent.
     *
     * @param source the component that published the event (never {@code null})
     */
    public ConsulRefreshEvent(Object source, Map<String, Object> refreshData) {
        super(source);
        this.refreshData = refreshData;
    }

    public Map<String, Object> getRefreshData() {
        return refreshData;
    }

    public void setRefreshData(Map<String, Object> refreshData) {
        this.refreshData = refreshData;
    }
}
