/*
 * Stores objects as pretty-printed JSON files with Jackson, reads them back into a given class,
 * and deletes them. Every failure is logged and absorbed: a save simply stops, a load returns
 * null, and a removal returns false.
 */
package com.tencent.tsf.consul.config.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulConfigCacheHelper {

    private static final Logger log = LoggerFactory.getLogger(ConsulConfigCacheHelper.class);


    /**
     * Missing parent directories are created first. If that fails, the method logs and returns
     * without writing anything.
     */
    public static void saveCacheJson(String filename, Object obj) {
        File file = new File(filename);
        if(!file.exists()) {
            if(file.getParentFile() != null && !file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    log.warn("save config cache file error, failed to create directory: {}, filename: {}", file.getParent(), filename);
                    return;
                }
            }
        }
        // Uses a fresh mapper with default settings on each call, so the save and load formats
        // match.
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The result of createNewFile is not checked. writeValue overwrites any existing
            // content, and an error from either call is logged below.
            if (!file.exists()) {
                file.createNewFile();
            }
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, obj);
        } catch (Exception ex) {
            log.warn("save config cache file error, filename: {}, obj: {}, exception: ", filename, obj, ex);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or does not map onto tClass.
     */
    public static <T> T loadCacheJson(String filename, Class<T> tClass) {
        File file = new File(filename);
        if(file == null || !file.exists()) {
            log.warn("load config cache file not exists, filename: {}", filename);
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(file, tClass);
        } catch (Exception ex) {
            log.warn("load config cache file error, filename: {}, tClass: {}, exception: ", filename, tClass, ex);
            return null;
        }
    }
    
    /**
     * Returns true when there is no file. Otherwise it returns the result of delete, or false if
     * delete throws, for example because of a security manager.
     */
    public static boolean removeCache(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            log.info("config cache file not found, no need to delete: {}", filename);
            return true; // 文件不存在也算删除成功
        }
        try {
            boolean deleted = file.delete();
            if (!deleted) {
                log.warn("failed to delete config cache file: {}", filename);
            }
            return deleted;
        } catch (Exception ex) {
            log.warn("delete config cache file error, filename: {}, exception: ", filename, ex);
            return false;
        }
    }
}
