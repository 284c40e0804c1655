package com.tencent.tsf.event.request;

/**
 * 自定义事件上报对象
 */
public class CustomizeEvent extends CloudEvent {

}
