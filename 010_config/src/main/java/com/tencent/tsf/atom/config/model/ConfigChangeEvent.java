package com.tencent.tsf.atom.config.model;

/**
 * A change of a watched property, passed to ConfigChangeListener.
 */
public class ConfigChangeEvent<T> {
}
