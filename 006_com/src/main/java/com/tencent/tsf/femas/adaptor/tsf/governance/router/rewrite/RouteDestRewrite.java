package com.tencent.tsf.femas.adaptor.tsf.governance.router.rewrite;

import com.tencent.tsf.gateway.core.model.PathRewrite;

import java.util.List;

/**
 * The rewrite a route rule's destination asks for: its path rewrite rules, and the priority (tag
 * level) of the rule that chose it.
 */
public class RouteDestRewrite {

    private List<PathRewrite> pathRewrites;

    private int priority;

    public List<PathRewrite> getPathRewrites() {
        return pathRewrites;
    }

    public void setPathRewrites(List<PathRewrite> pathRewrites) {
        this.pathRewrites = pathRewrites;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
