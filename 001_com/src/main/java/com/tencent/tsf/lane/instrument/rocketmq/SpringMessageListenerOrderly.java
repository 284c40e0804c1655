/*
 * Adapts a Spring RocketMQ listener container to RocketMQ's orderly listener, binding each
 * message's lane id to the thread while the container handles it. The flow matches the concurrent
 * adapter: read the lane user property into TsfLaneIdHolder, invoke the container's private
 * handleMessage by reflection, and clear the id afterward. A failure suspends the current queue
 * instead of scheduling a retry, which keeps messages in order.
 */
package com.tencent.tsf.lane.instrument.rocketmq;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class SpringMessageListenerOrderly implements MessageListenerOrderly {

    private static final Logger log = LoggerFactory.getLogger(SpringMessageListenerOrderly.class);

    private DefaultRocketMQListenerContainer defaultRocketMQListenerContainer;

    public SpringMessageListenerOrderly(DefaultRocketMQListenerContainer defaultRocketMQListenerContainer) {
        this.defaultRocketMQListenerContainer = defaultRocketMQListenerContainer;
    }

    @Override
    public ConsumeOrderlyStatus consumeMessage(
            List<MessageExt> msgs,
            ConsumeOrderlyContext context
    ) {
        // Handling stops at the first failure, so later messages in the batch wait for the
        // suspended queue to resume.
        for (MessageExt messageExt : msgs) {
            log.debug("received msg: {}", messageExt);
            try {
                long now = System.currentTimeMillis();
                // 1.设置当前线程的泳道id，从消息header取
                processGray(messageExt);
                // 2.将消息交由监听容器处理
                handleMessage(messageExt);
                long costTime = System.currentTimeMillis() - now;
                log.debug("consume {} cost: {} ms", messageExt.getMsgId(), costTime);
            } catch (Exception e) {
                log.warn("consume message failed. messageId:{}, topic:{}, reconsumeTimes:{}",
                        messageExt.getMsgId(), messageExt.getTopic(), messageExt.getReconsumeTimes(), e);
                // Suspends the queue for the container's configured time; redelivery then starts
                // from this queue again.
                context.setSuspendCurrentQueueTimeMillis(defaultRocketMQListenerContainer.getSuspendCurrentQueueTimeMillis());
                return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
            } finally {
                // 3. 无论成功还是失败，需要将泳道id从当前线程移除
                if (StringUtils.isNotBlank(TsfLaneIdHolder.getLaneId())) {
                    // Clears the id after each message so the next message or task on this thread
                    // starts without a lane.
                    TsfLaneIdHolder.removeLaneId();
                }
            }
        }

        return ConsumeOrderlyStatus.SUCCESS;
    }


    /**
     * Looks up the private handleMessage method and makes it accessible again on every call,
     * because this class keeps no cached Method.
     */
    private void handleMessage(MessageExt messageExt) throws Exception {
        Method handleMessageMethod = ReflectionUtils
                .findMethod(DefaultRocketMQListenerContainer.class, "handleMessage", MessageExt.class);
        ReflectionUtils.makeAccessible(handleMessageMethod);
        ReflectionUtils.invokeMethod(handleMessageMethod, defaultRocketMQListenerContainer, messageExt);
    }

    /**
     * A blank or missing property clears the holder, so untagged messages run as main traffic.
     */
    private void processGray(MessageExt record) {
        String laneId = record.getUserProperty(RocketmqLaneConstants.TSF_LANE_ID);
        if (StringUtils.isNotBlank(laneId)) {
            TsfLaneIdHolder.setLaneId(laneId);
            log.debug("rocketmq normal consumer lane before, args: {}, thread laneId: {}", record, laneId);
        } else {
            TsfLaneIdHolder.removeLaneId();
            log.debug("rocketmq normal lane before,will not available, args: {}, thread laneId: {}", record, laneId);
        }
    }

}
