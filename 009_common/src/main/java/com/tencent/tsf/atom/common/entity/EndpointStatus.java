package com.tencent.tsf.atom.common.entity;

/**
 * Whether a registered instance takes calls.
 */
public enum EndpointStatus {
    UP,
    DOWN
}
