package com.tencent.tsf.event.request;

/**
 * 上报TSF事件中心的事件
 */
public class CloudEvent extends Event {

}
