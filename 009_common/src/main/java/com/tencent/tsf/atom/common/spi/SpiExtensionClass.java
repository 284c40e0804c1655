package com.tencent.tsf.atom.common.spi;

/**
 * An implementation of an extension point, named by its type (e.g. "consul").
 */
public interface SpiExtensionClass {
    String getType();
}
