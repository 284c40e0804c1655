/*
 * Stand-in for the CMQ HTTP client (com.qcloud.cmq): where the client sends its requests.
 */
package com.qcloud.cmq.entity;

public class CmqConfig {

    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
