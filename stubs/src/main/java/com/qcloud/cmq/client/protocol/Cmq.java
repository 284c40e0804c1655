/*
 * Stand-in for the CMQ TCP client (com.qcloud.cmq.client): its protocol messages, written by hand in
 * the shape protobuf gives them (immutable messages, builders, toBuilder).
 */
package com.qcloud.cmq.client.protocol;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

public final class Cmq {

    private Cmq() {
    }

    /**
     * One request to the server; only the sub-message of its kind is set.
     */
    public static final class CMQProto {
        private final cmq_tcp_send_msg tcpSendMsg;
        private final cmq_tcp_batch_send_msg tcpBatchSendMsg;
        private final cmq_tcp_publish_msg tcpPublishMsg;
        private final cmq_tcp_batch_publish_msg tcpBatchPublishMsg;
        private final cmq_tcp_pull_msg tcpPullMsg;
        private final cmq_tcp_batch_pull_msg tcpBatchPullMsg;
        private final cmq_tcp_delete_msg tcpDeleteMsg;
        private final cmq_tcp_batch_delete_msg tcpBatchDeleteMsg;

        private CMQProto(Builder b) {
            tcpSendMsg = b.tcpSendMsg;
            tcpBatchSendMsg = b.tcpBatchSendMsg;
            tcpPublishMsg = b.tcpPublishMsg;
            tcpBatchPublishMsg = b.tcpBatchPublishMsg;
            tcpPullMsg = b.tcpPullMsg;
            tcpBatchPullMsg = b.tcpBatchPullMsg;
            tcpDeleteMsg = b.tcpDeleteMsg;
            tcpBatchDeleteMsg = b.tcpBatchDeleteMsg;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder toBuilder() {
            Builder b = new Builder();
            b.tcpSendMsg = tcpSendMsg;
            b.tcpBatchSendMsg = tcpBatchSendMsg;
            b.tcpPublishMsg = tcpPublishMsg;
            b.tcpBatchPublishMsg = tcpBatchPublishMsg;
            b.tcpPullMsg = tcpPullMsg;
            b.tcpBatchPullMsg = tcpBatchPullMsg;
            b.tcpDeleteMsg = tcpDeleteMsg;
            b.tcpBatchDeleteMsg = tcpBatchDeleteMsg;
            return b;
        }

        /**
         * Gives null when this kind is not set, where a protobuf-generated getter gives the
         * default instance; there is no has-method or oneof case here to ask instead.
         */
        public cmq_tcp_send_msg getTcpSendMsg() {
            return tcpSendMsg;
        }

        public cmq_tcp_batch_send_msg getTcpBatchSendMsg() {
            return tcpBatchSendMsg;
        }

        public cmq_tcp_publish_msg getTcpPublishMsg() {
            return tcpPublishMsg;
        }

        public cmq_tcp_batch_publish_msg getTcpBatchPublishMsg() {
            return tcpBatchPublishMsg;
        }

        public cmq_tcp_pull_msg getTcpPullMsg() {
            return tcpPullMsg;
        }

        public cmq_tcp_batch_pull_msg getTcpBatchPullMsg() {
            return tcpBatchPullMsg;
        }

        public cmq_tcp_delete_msg getTcpDeleteMsg() {
            return tcpDeleteMsg;
        }

        public cmq_tcp_batch_delete_msg getTcpBatchDeleteMsg() {
            return tcpBatchDeleteMsg;
        }

        public static final class Builder {
            private cmq_tcp_send_msg tcpSendMsg;
            private cmq_tcp_batch_send_msg tcpBatchSendMsg;
            private cmq_tcp_publish_msg tcpPublishMsg;
            private cmq_tcp_batch_publish_msg tcpBatchPublishMsg;
            private cmq_tcp_pull_msg tcpPullMsg;
            private cmq_tcp_batch_pull_msg tcpBatchPullMsg;
            private cmq_tcp_delete_msg tcpDeleteMsg;
            private cmq_tcp_batch_delete_msg tcpBatchDeleteMsg;

            public Builder setTcpSendMsg(cmq_tcp_send_msg.Builder value) {
                tcpSendMsg = value.build();
                return this;
            }

            public Builder setTcpBatchSendMsg(cmq_tcp_batch_send_msg.Builder value) {
                tcpBatchSendMsg = value.build();
                return this;
            }

            public Builder setTcpPublishMsg(cmq_tcp_publish_msg.Builder value) {
                tcpPublishMsg = value.build();
                return this;
            }

            public Builder setTcpBatchPublishMsg(cmq_tcp_batch_publish_msg.Builder value) {
                tcpBatchPublishMsg = value.build();
                return this;
            }

            /**
             * A null value is stored as is, where a protobuf-generated setter throws
             * NullPointerException.
             */
            public Builder setTcpPullMsg(cmq_tcp_pull_msg value) {
                tcpPullMsg = value;
                return this;
            }

            public Builder setTcpBatchPullMsg(cmq_tcp_batch_pull_msg value) {
                tcpBatchPullMsg = value;
                return this;
            }

            public Builder setTcpDeleteMsg(cmq_tcp_delete_msg value) {
                tcpDeleteMsg = value;
                return this;
            }

            public Builder setTcpBatchDeleteMsg(cmq_tcp_batch_delete_msg value) {
                tcpBatchDeleteMsg = value;
                return this;
            }

            public CMQProto build() {
                return new CMQProto(this);
            }
        }
    }

    public static final class cmq_tcp_send_msg {
        private final String queueName;
        private final ByteString msgBody;

        private cmq_tcp_send_msg(String queueName, ByteString msgBody) {
            this.queueName = queueName;
            this.msgBody = msgBody;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder toBuilder() {
            return new Builder().setQueueName(queueName).setMsgBody(msgBody);
        }

        public String getQueueName() {
            return queueName;
        }

        public ByteString getMsgBody() {
            return msgBody;
        }

        public static final class Builder {
            private String queueName = "";
            private ByteString msgBody = ByteString.EMPTY;

            /**
             * Null is stored as is, unlike a protobuf-generated string setter, which throws
             * NullPointerException.
             */
            public Builder setQueueName(String value) {
                queueName = value;
                return this;
            }

            public Builder setMsgBody(ByteString value) {
                msgBody = value;
                return this;
            }

            public cmq_tcp_send_msg build() {
                return new cmq_tcp_send_msg(queueName, msgBody);
            }
        }
    }

    public static final class cmq_tcp_batch_send_msg {
        private final String queueName;
        private final List<ByteString> msgBody;

        private cmq_tcp_batch_send_msg(String queueName, List<ByteString> msgBody) {
            this.queueName = queueName;
            this.msgBody = msgBody;
        }

        public Builder toBuilder() {
            return new Builder().setQueueName(queueName).addAllMsgBody(msgBody);
        }

        public String getQueueName() {
            return queueName;
        }

        /**
         * Returns the mutable copy that build() made, where protobuf gives an unmodifiable list.
         */
        public List<ByteString> getMsgBodyList() {
            return msgBody;
        }

        public static final class Builder {
            private String queueName = "";
            private final List<ByteString> msgBody = new ArrayList<>();

            public Builder setQueueName(String value) {
                queueName = value;
                return this;
            }

            public Builder clearMsgBody() {
                msgBody.clear();
                return this;
            }

            /**
             * Null elements are added as is; protobuf's addAll throws NullPointerException on
             * them.
             */
            public Builder addAllMsgBody(Iterable<ByteString> values) {
                values.forEach(msgBody::add);
                return this;
            }

            public cmq_tcp_batch_send_msg build() {
                return new cmq_tcp_batch_send_msg(queueName, new ArrayList<>(msgBody));
            }
        }
    }

    public static final class cmq_tcp_publish_msg {
        private final String topicName;
        private final ByteString msgBody;

        private cmq_tcp_publish_msg(String topicName, ByteString msgBody) {
            this.topicName = topicName;
            this.msgBody = msgBody;
        }

        public Builder toBuilder() {
            return new Builder().setTopicName(topicName).setMsgBody(msgBody);
        }

        public String getTopicName() {
            return topicName;
        }

        public ByteString getMsgBody() {
            return msgBody;
        }

        public static final class Builder {
            private String topicName = "";
            private ByteString msgBody = ByteString.EMPTY;

            public Builder setTopicName(String value) {
                topicName = value;
                return this;
            }

            public Builder setMsgBody(ByteString value) {
                msgBody = value;
                return this;
            }

            public cmq_tcp_publish_msg build() {
                return new cmq_tcp_publish_msg(topicName, msgBody);
            }
        }
    }

    public static final class cmq_tcp_batch_publish_msg {
        private final String topicName;
        private final List<ByteString> msgBody;

        private cmq_tcp_batch_publish_msg(String topicName, List<ByteString> msgBody) {
            this.topicName = topicName;
            this.msgBody = msgBody;
        }

        public Builder toBuilder() {
            return new Builder().setTopicName(topicName).addAllMsgBody(msgBody);
        }

        public String getTopicName() {
            return topicName;
        }

        public List<ByteString> getMsgBodyList() {
            return msgBody;
        }

        public static final class Builder {
            private String topicName = "";
            private final List<ByteString> msgBody = new ArrayList<>();

            public Builder setTopicName(String value) {
                topicName = value;
                return this;
            }

            public Builder clearMsgBody() {
                msgBody.clear();
                return this;
            }

            public Builder addAllMsgBody(Iterable<ByteString> values) {
                values.forEach(msgBody::add);
                return this;
            }

            public cmq_tcp_batch_publish_msg build() {
                return new cmq_tcp_batch_publish_msg(topicName, new ArrayList<>(msgBody));
            }
        }
    }

    public static final class cmq_tcp_pull_msg {
        private final String queueName;

        /**
         * Made by a public constructor rather than through a builder as protobuf-generated
         * messages are; this and the three request types below have no newBuilder or toBuilder.
         */
        public cmq_tcp_pull_msg(String queueName) {
            this.queueName = queueName;
        }

        public String getQueueName() {
            return queueName;
        }
    }

    public static final class cmq_tcp_batch_pull_msg {
        private final String queueName;
        private final int num;

        public cmq_tcp_batch_pull_msg(String queueName, int num) {
            this.queueName = queueName;
            this.num = num;
        }

        public String getQueueName() {
            return queueName;
        }

        public int getNum() {
            return num;
        }
    }

    public static final class cmq_tcp_delete_msg {
        private final String queueName;
        private final long receiptHandle;

        public cmq_tcp_delete_msg(String queueName, long receiptHandle) {
            this.queueName = queueName;
            this.receiptHandle = receiptHandle;
        }

        public String getQueueName() {
            return queueName;
        }

        public long getReceiptHandle() {
            return receiptHandle;
        }
    }

    public static final class cmq_tcp_batch_delete_msg {
        private final String queueName;
        private final List<Long> receiptHandle;

        /**
         * Keeps the caller's list without copying it, so later changes to that list show through
         * the getter; protobuf copies repeated fields into an unmodifiable list at build time.
         */
        public cmq_tcp_batch_delete_msg(String queueName, List<Long> receiptHandle) {
            this.queueName = queueName;
            this.receiptHandle = receiptHandle;
        }

        public String getQueueName() {
            return queueName;
        }

        public List<Long> getReceiptHandleList() {
            return receiptHandle;
        }
    }
}
