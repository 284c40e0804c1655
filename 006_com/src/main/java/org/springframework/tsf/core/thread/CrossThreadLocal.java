package org.springframework.tsf.core.thread;

/**
 * A thread local whose value a thread hands on to the threads it starts.
 */
public class CrossThreadLocal<T> extends InheritableThreadLocal<T> {
}
