/*
 * Adapts a Spring RocketMQ listener container to RocketMQ's concurrent listener so each message is
 * handled with its lane id bound to the thread. For each message in the batch, processGray copies
 * the lane user property into TsfLaneIdHolder, then handleMessage calls the container's private
 * handleMessage by reflection. The lane id is cleared after every message, success or failure. The
 * first failure stops the loop and asks RocketMQ to redeliver later, using the container's delay
 * level.
 */
package com.tencent.tsf.lane.instrument.rocketmq;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class SpringMessageListenerConcurrently implements MessageListenerConcurrently {

    private static final Logger log = LoggerFactory.getLogger(SpringMessageListenerConcurrently.class);

    private DefaultRocketMQListenerContainer defaultRocketMQListenerContainer;

    private Method handleMessageMethod;

    /**
     * The private method is looked up and made accessible once here, so every message reuses the
     * same Method object.
     */
    public SpringMessageListenerConcurrently(DefaultRocketMQListenerContainer defaultRocketMQListenerContainer) {
        this.defaultRocketMQListenerContainer = defaultRocketMQListenerContainer;
        Method handleMessageMethod = ReflectionUtils
                .findMethod(DefaultRocketMQListenerContainer.class, "handleMessage", MessageExt.class);
        ReflectionUtils.makeAccessible(handleMessageMethod);
        this.handleMessageMethod = handleMessageMethod;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(
            List<MessageExt> msgs,
            ConsumeConcurrentlyContext context
    ) {
        // Messages are processed one by one in order; the returned status applies to the whole
        // batch.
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
                // Takes the retry delay from the container's setting rather than a fixed value.
                context.setDelayLevelWhenNextConsume(defaultRocketMQListenerContainer.getDelayLevelWhenNextConsume());
                // Returning at the first failure reports the whole batch as failed, including
                // messages already handled earlier in the loop.
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            } finally {
                // 3. 无论成功还是失败，需要将泳道id从当前线程移除
                if (StringUtils.isNotBlank(TsfLaneIdHolder.getLaneId())) {
                    TsfLaneIdHolder.removeLaneId();
                }
            }
        }

        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    /**
     * 通过反射调用DefaultRocketMQListenerContainer.handleMessage(MessageExt messageExt)
     *
     * @param messageExt
     * @throws Exception
     */
    private void handleMessage(MessageExt messageExt) throws Exception {
        // DefaultRocketMQListenerContainer中方法的权限范围是private，无法直接调用
        // 故用反射调用
        ReflectionUtils.invokeMethod(handleMessageMethod, defaultRocketMQListenerContainer, messageExt);
    }

    /**
     * When the message has no lane id the holder is cleared, so the handler never sees an id left
     * over from earlier work on this thread.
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
