/*
 * Checks a port: null or non-positive gives null, above 65535 throws IllegalArgumentException,
 * otherwise the port is returned unchanged.
 */
package com.tencent.tsf.sleuth.util;

public class InetUtil {
    public static Integer parsePort(Integer port){
        if(port != null){
            if(port > 0xffff){
                throw new IllegalArgumentException("invalid port " + port);
            }
            if(port <= 0){
                return null;
            }
            return port;
        }
        return null;
    }
}
