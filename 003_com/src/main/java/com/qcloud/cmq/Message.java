/*
 * Plain mutable record with only public fields and no behaviour; the last three ids are boxed
 * Long, so they can be null, unlike the primitive long fields.
 */
package com.qcloud.cmq;

import java.util.Vector;

public class Message {
	public String msgId;
	public Vector<String> msgTag;
	public String receiptHandle;
	public String msgBody;
	public long enqueueTime;
	public long nextVisibleTime;
	public long firstDequeueTime;
	public int dequeueCount;
	public String requestId;
	public Long traceId;
	public Long spanId;
	public Long parentId;
}
