/*
 * Single callback that receives a report message as a string.
 */
package com.tencent.tsf.atom.monitor;

public interface StatReporter{
    void report(String message);
}
