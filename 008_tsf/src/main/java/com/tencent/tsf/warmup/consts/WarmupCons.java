/*
 * Shared warmup constants: default protection percentage and start-time metadata key.
 */
package com.tencent.tsf.warmup.consts;

public interface WarmupCons {

    // 默认熔断阈值
    double DEFAULT_PROTECTION_THRESHOLD_KEY = 50.0;

    String TSF_START_TIME = "TSF_START_TIME";
}
