package com.tencent.tsf.event;

/**
 * A key and value of an event's dimensions or additional message.
 */
public class TsfEventDataPair {

    private String key;

    private String value;

    public TsfEventDataPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
