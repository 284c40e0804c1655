package com.tencent.tsf.femas.adaptor.tsf.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The random number, in [0, 100), that picks among a route rule's weighted destinations. It is
 * drawn once per request on the request's thread, before the instances are listed, so every rule
 * checked for that request reads the same number.
 */
public class RequestRouteDestRandomValueUtil {

  private static final int WEIGHT_SUM = 100;

  private static final ThreadLocal<Integer> ROUTE_RANDOM_NUM = new ThreadLocal<>();

  public static void generateRouteRandomNum() {
    ROUTE_RANDOM_NUM.set(ThreadLocalRandom.current().nextInt(WEIGHT_SUM));
  }

  /**
   * Draws the number first when none was drawn on this thread.
   */
  public static int getRouterRandomNum() {
    if (ROUTE_RANDOM_NUM.get() == null) {
      generateRouteRandomNum();
    }
    return ROUTE_RANDOM_NUM.get();
  }
}
