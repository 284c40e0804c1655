package com.tencent.tsf.femas.api;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Stand-in for the femas framework's extension manager: hands out the extension layer, the first
 * {@link IExtensionLayer} registered as a Java service (META-INF/services), or null when none is.
 */
public class ExtensionManager {

    private static volatile IExtensionLayer extensionLayer;

    public static IExtensionLayer getExtensionLayer() {
        if (extensionLayer == null) {
            synchronized (ExtensionManager.class) {
                if (extensionLayer == null) {
                    Iterator<IExtensionLayer> layers = ServiceLoader.load(IExtensionLayer.class).iterator();
                    extensionLayer = layers.hasNext() ? layers.next() : null;
                }
            }
        }
        return extensionLayer;
    }
}
