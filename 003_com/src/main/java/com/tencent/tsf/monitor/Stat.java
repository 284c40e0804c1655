package com.tencent.tsf.monitor;

/**
 * A named sample of something measured; the id tells samples of the same name apart.
 */
public class Stat {

    private final String id;

    private final String name;

    public Stat(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
