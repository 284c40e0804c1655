package com.tencent.tsf.event;

/**
 * Discovery error types; the name is the errortype dimension of a discovery event.
 */
public enum DiscoveryErrorType {

    REGISTER_ERROR,

    HEART_BEAT_ERROR,

    DISCOVERY_ERROR
}
