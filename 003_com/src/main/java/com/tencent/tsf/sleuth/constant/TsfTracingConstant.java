/*
 * Holds tracing constants: an error status string, three length limits, protocol names (http,
 * https, schedule) and a compatibility version string, grouped into nested holder classes.
 */
package com.tencent.tsf.sleuth.constant;

/**
 * tracing相关常量
 */
public class TsfTracingConstant {
    public static final String ERROR_STATUS_CODE = "error";

    public static final Integer maxCustomTagLength = 100;

    public static final Integer maxSystemTagLength = 100;

    public static final Integer maxCustomMetadataLength = 300;

    public static class LC {
        
    }
    
    public static class PROTOCOL {
        public static final String HTTP = "http";
        public static final String HTTPS = "https";
        public static final String SCHEDULE = "schedule";
    }
    
    public static class COMPAT_VERSION {
        public static final String VERSION_10 = "1.10.0";
    }
}
