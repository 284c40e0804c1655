package com.tencent.tsf.femas.adaptor.tsf.governance.ratelimiter;

import com.tencent.tsf.femas.common.tag.TagRule;
import com.tencent.tsf.femas.common.tag.engine.TagEngine;
import com.tencent.tsf.femas.governance.ratelimit.RateLimiter;

import java.util.ArrayList;
import java.util.List;

/**
 * The TSF rate limiter of one service instance: each rule lets at most totalQuota calls pass per
 * duration seconds, counting the calls whose tags meet its tag rule (all calls without one).
 */
public class TsfRateLimiter implements RateLimiter {

	private volatile String insId;

	private volatile List<Rule> rules = new ArrayList<>();

	public String getInsId() {
		return insId;
	}

	public void setInsId(String insId) {
		this.insId = insId;
	}

	public void setRules(List<Rule> rules) {
		this.rules = new ArrayList<>(rules);
	}

	/**
	 * A call passes when every rule it falls under still has quota; it then counts for each. A
	 * rule's first window has the share of its quota RateLimitController gives.
	 */
	@Override
	public synchronized boolean acquire() {
		long now = System.currentTimeMillis();
		List<Rule> applying = new ArrayList<>();
		for (Rule rule : rules) {
			if (rule.tagRule == null || TagEngine.checkRuleHitByCurrentTags(rule.tagRule)) {
				if (now - rule.windowStart >= rule.duration * 1000L) {
					rule.firstWindow = rule.windowStart == 0;
					rule.windowStart = now;
					rule.passed = 0;
				}
				int quota = rule.firstWindow
						? Math.max(1, (int) Math.ceil(rule.totalQuota * RateLimitController.getBucketInitSizePercent() / 100.0))
						: rule.totalQuota;
				if (rule.passed >= quota) {
					return false;
				}
				applying.add(rule);
			}
		}
		applying.forEach(rule -> rule.passed++);
		return true;
	}

	/**
	 * Called when a served call ends. The rules count calls per window, not calls in progress, so
	 * there is nothing to give back.
	 */
	public void tryReleaseThreadCount(List<?> passRules) {
	}

	public static class Rule {
		String ruleId;
		TagRule tagRule;
		int duration = 1;
		int totalQuota;
		transient long windowStart;
		transient int passed;
		transient boolean firstWindow;
	}
}
