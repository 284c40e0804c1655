/*
 * Stand-in for the CMQ HTTP client (com.qcloud.cmq): a received message. The SDK's own copy of this
 * class (003_com, com/qcloud/cmq/Message.java) adds the trace ids and comes first on the class path.
 */
package com.qcloud.cmq;

public class Message {
	public String msgId;
	public String receiptHandle;
	public String msgBody;
}
