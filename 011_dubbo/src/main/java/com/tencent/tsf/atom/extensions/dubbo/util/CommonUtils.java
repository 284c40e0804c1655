package com.tencent.tsf.atom.extensions.dubbo.util;

import com.alibaba.dubbo.common.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    /**
     * The registry name of a Dubbo interface: every character that is not a letter, digit or '-'
     * becomes '-', e.g. "com.demo.HelloService" gives "com-demo-HelloService".
     */
    public static String toServiceName(String interfaceName) {
        return interfaceName.replaceAll("[^A-Za-z0-9-]", "-");
    }

    /**
     * The given host, or this machine's address when the host is empty, a loopback or the any
     * address.
     */
    public static String getValidLocalHost(String host) {
        return NetUtils.isInvalidLocalHost(host) ? NetUtils.getLocalHost() : host;
    }

    /**
     * Cuts the text into pieces of at most the given length, in order.
     */
    public static List<String> getStrList(String text, int length) {
        List<String> pieces = new ArrayList<>();
        for (int i = 0; i < text.length(); i += length) {
            pieces.add(text.substring(i, Math.min(text.length(), i + length)));
        }
        return pieces;
    }
}
