/*
 * SPI extension point that builds a Config instance from a map of string settings.
 */
package com.tencent.tsf.atom.config;

import com.tencent.tsf.atom.common.annotation.SPI;
import com.tencent.tsf.atom.common.spi.SpiExtensionClass;

import java.util.Map;

@SPI
public interface ConfigFactory extends SpiExtensionClass {

  Config create(Map<String, String> config);

}
