/*
 * Tests whether a TCP connection to host and port opens within timeout milliseconds, returning
 * true only when connect succeeds.
 */
package com.tencent.tsf.util;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsfNetUtils {

    private static Logger logger = LoggerFactory.getLogger(TsfNetUtils.class);

    public static boolean testConnectivity(String host, int port, int timeout) {
        boolean status = false;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            status = true;
        } catch (Throwable e) {
            logger.debug("test connect error, ip:{}, port:{}, timeout:{}", host, port, timeout);
        }
        return status;
    }

}
