/*
 * One-method callback contract: each call to report hands over one statistics payload as a JSON
 * string.
 */
package com.tencent.tsf.monitor;

public interface StatReporter {
	void report(String statJson);
}
