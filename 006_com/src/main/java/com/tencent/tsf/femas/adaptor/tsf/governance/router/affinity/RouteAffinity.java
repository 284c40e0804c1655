package com.tencent.tsf.femas.adaptor.tsf.governance.router.affinity;

/**
 * A namespace's route affinity: whether its calls stay on instances of the namespace when there
 * are any.
 */
public class RouteAffinity {

    private Boolean affinity;

    public Boolean getAffinity() {
        return affinity;
    }

    public void setAffinity(Boolean affinity) {
        this.affinity = affinity;
    }
}
