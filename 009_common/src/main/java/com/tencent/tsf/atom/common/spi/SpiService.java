/*
 * Checks that the extension point carries @SPI, then returns the first listed implementation whose
 * getType equals the asked type, or throws when none does.
 */
package com.tencent.tsf.atom.common.spi;

import com.tencent.tsf.atom.common.annotation.SPI;

import java.util.ServiceLoader;

/**
 * Loads the implementation of an extension point by its type, from the implementations listed in
 * META-INF/services/&lt;interface&gt;.
 */
public class SpiService {

    public static <T extends SpiExtensionClass> T getServiceByType(Class<T> extensionPoint, String type) {
        if (!extensionPoint.isAnnotationPresent(SPI.class)) {
            throw new IllegalArgumentException(extensionPoint.getName() + " is not an extension point (@SPI)");
        }
        // A new ServiceLoader on each call, so each lookup builds fresh instances; a null type
        // matches nothing and ends in the exception below.
        for (T extension : ServiceLoader.load(extensionPoint, SpiService.class.getClassLoader())) {
            if (extension.getType().equals(type)) {
                return extension;
            }
        }
        throw new IllegalStateException("No " + extensionPoint.getName() + " of type " + type
                + " in META-INF/services");
    }
}
