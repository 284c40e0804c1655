/*
 * SPI extension point whose implementations supply the StatAccessor to use.
 */
package com.tencent.tsf.atom.monitor;

import com.tencent.tsf.atom.common.annotation.SPI;
import com.tencent.tsf.atom.common.spi.SpiExtensionClass;

@SPI
public interface StatAccessorFactory extends SpiExtensionClass {
    StatAccessor getStatAccessor();
}
