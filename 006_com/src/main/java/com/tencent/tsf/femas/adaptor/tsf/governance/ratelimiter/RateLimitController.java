package com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter;

/**
 * How full a rate limiter's bucket starts: in the first window after a rule is set, a rule lets
 * this percent of its quota pass (at least one call).
 */
public class RateLimitController {

	public static final int DEFAULT_BUCKET_INIT_SIZE_PERCENT = 50;

	private static volatile int bucketInitSizePercent = DEFAULT_BUCKET_INIT_SIZE_PERCENT;

	public static int getBucketInitSizePercent() {
		return bucketInitSizePercent;
	}

	public static void setBucketInitSizePercent(int bucketInitSizePercent) {
		RateLimitController.bucketInitSizePercent = bucketInitSizePercent;
	}
}
