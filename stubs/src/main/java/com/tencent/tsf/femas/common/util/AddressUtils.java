package com.tencent.tsf.femas.common.util;

/*
 * Stand-in for the femas framework's AddressUtils (femas-common): the address of this host.
 */

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class AddressUtils {

    /**
     * The first IPv4 address of an interface that is up and not a loopback, else the loopback
     * address.
     */
    public static String getValidLocalHost() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // fall back to the loopback address
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
