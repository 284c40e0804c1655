package com.tencent.tsf.gateway.scg.filter;

/**
 * Hooks that TsfScgFilter runs before and after it writes context tags into request headers.
 */
public interface ContextToHeaderInterceptor {

  void beforeContextToHeader();

  void afterContextToHeader();

}
