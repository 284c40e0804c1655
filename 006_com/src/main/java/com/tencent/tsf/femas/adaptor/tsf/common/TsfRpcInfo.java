package com.tencent.tsf.femas.adaptor.tsf.common;

import java.util.Map;

/**
 * A copy of a thread's context: the TSF part and the common RPC info, restored together.
 */
public class TsfRpcInfo {

  private final Map<String, Object> tsfContextMap;

  private final Object commonRpcInfo;

  public TsfRpcInfo(Map<String, Object> tsfContextMap, Object commonRpcInfo) {
    this.tsfContextMap = tsfContextMap;
    this.commonRpcInfo = commonRpcInfo;
  }

  public Map<String, Object> getTsfContextMap() {
    return tsfContextMap;
  }

  public Object getCommonRpcInfo() {
    return commonRpcInfo;
  }
}
