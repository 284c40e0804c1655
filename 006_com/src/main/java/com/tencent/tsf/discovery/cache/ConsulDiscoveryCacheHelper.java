/*
 * Static Jackson file I/O for the discovery cache. Saving writes pretty-printed JSON and first
 * creates the file and any missing parent directories. Loading reads the file back into a given
 * class, and cleaning deletes it. Failures are logged and swallowed: a failed save just returns
 * and a failed load returns null, so callers see the same null for a missing file and for a broken
 * one.
 */
package com.tencent.tsf.discovery.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulDiscoveryCacheHelper {

    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryCacheHelper.class);

    public static void saveCacheJson(String filename, Object obj) {
        File file = new File(filename);
        // Parent directories are created only when the file is absent and has a parent path. If
        // mkdirs fails, the method warns and writes nothing.
        if(!file.exists() && file.getParentFile() != null && !file.getParentFile().exists()) {
            if(!file.getParentFile().mkdirs()) {
                log.warn("save discovery cache file error, failed to create directory: {}, filename: {}",
                        file.getParent(), filename);
                return;
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            // writeValue replaces any earlier content of the file.
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, obj);
        } catch(Exception ex) {
            log.warn("save discovery cache file error, filename: {}, obj: {}, exception: ",
                    filename, obj, ex);
        }
    }

    public static <T> T loadCacheJson(String filename, Class<T> tClass) {
        File file = new File(filename);
        // A missing file is logged only at debug level, while a parse error is warned. Both cases
        // end in the null below.
        if(file != null && file.exists()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(file, tClass);
            } catch (Exception ex) {
                log.warn("load discovery cache file error, filename: {}, tClass: {}, exception: ",
                        filename, tClass, ex);
            }
        } else {
            log.debug("load discovery cache file not exists, filename: {}", filename);
        }
        return null;
    }

    public static void cleanCacheJson(String filename) {
        File file = new File(filename);
        try {
            if(file.exists()) {
                // The boolean result of delete is ignored, so a file that cannot be deleted stays
                // without any log entry.
                file.delete();
            }
        } catch(Exception e) {
            log.debug("clean discovery cache file error, filename: {}, exception: ", filename, e);
        }
    }
}
