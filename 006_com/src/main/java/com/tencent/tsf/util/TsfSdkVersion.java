/*
 * Finds the SDK version by scanning every META-INF/MANIFEST.MF visible to the class loader for a
 * Bundle-Name of TSF_SDK_VERSION or FEMAS_ENTERPRISE_SDK_VERSION and reading its Bundle-Version.
 * The result is cached in a static field.
 */
package com.tencent.tsf.util;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TsfSdkVersion {

    public static String SDK_VERSION_KEY = "TSF_SDK_VERSION";
    public static String FEMAS_ENTERPRISE_SDK_VERSION_KEY = "FEMAS_ENTERPRISE_SDK_VERSION";

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static transient String version;

    public static String get() {
        // The cache only short-circuits once a non-null version was found; if no manifest matched,
        // version stays null and each call scans again.
        if (version != null) {
            LOG.info("TSF SDK Version: {}", version);
            return version;
        }
        try {
            Enumeration<URL> resources = TsfSdkVersion.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            String tsfVersion = null;
            String femasEnterpriseVersion = null;
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Manifest manifest;
                try (InputStream in = url.openStream()) {
                    manifest = new Manifest(in);
                }
                Attributes attrs = manifest.getMainAttributes();
                String name = attrs.getValue("Bundle-Name");
                if (SDK_VERSION_KEY.equals(name)) {
                    // This local shadows the static version field, so the cache is written only
                    // after the loop.
                    String version = attrs.getValue("Bundle-Version");
                    LOG.info("TSF SDK Version: {}", version);
                    // When several manifests match, the last one in resource order wins.
                    tsfVersion = version;
                }
                if (FEMAS_ENTERPRISE_SDK_VERSION_KEY.equals(name)) {
                    String version = attrs.getValue("Bundle-Version");
                    LOG.info("Femas Enterprise SDK Version: {}", version);
                    femasEnterpriseVersion = version;
                }
            }
            // A TSF bundle takes precedence over the Femas enterprise one; with neither, null is
            // cached and returned.
            if (tsfVersion != null) {
                version = tsfVersion;
            } else {
                version = femasEnterpriseVersion;
            }
            return version;
        } catch (Exception e) {
            LOG.info("could not get bundle : '{}' version, please check MANIFEST.MF format. return default " +
                    "version: " +
                    "UNKNOWN", SDK_VERSION_KEY);
            // "UNKNOWN" is returned but not cached, so the next call retries the scan.
            return "UNKNOWN";
        }
    }
}
