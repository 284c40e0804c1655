package com.tencent.tsf.lane.instrument.rocketmq;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.lane.config.TsfLaneRocketMQConfiguration;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;

/**
 * Puts the lane id of the message being consumed on the thread of a listener that is a bean, for the
 * time of its call, as SpringMessageListenerConcurrently/Orderly do for rocketmq-spring's containers.
 */
@Aspect
@Order(1)
public class RocketMQConsumerLaneAspect {

    private static final Logger LOG = LoggerFactory.getLogger(RocketMQConsumerLaneAspect.class);

    @Autowired
    private TsfLaneRocketMQConfiguration tsfLaneRocketMQConfiguration;

    @Pointcut("execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently+.consumeMessage(..))"
            + " || execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly+.consumeMessage(..))")
    private void consumerPointcut() {
    }

    @Around(value = "consumerPointcut()")
    public Object aroundConsumeMessage(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        if (!tsfLaneRocketMQConfiguration.getLaneOn() || !(args[0] instanceof List) || ((List<?>) args[0]).isEmpty()) {
            return pjp.proceed(args);
        }
        // the messages of one call come in one batch: the first one's lane stands for the call
        String laneId = ((MessageExt) ((List<?>) args[0]).get(0)).getUserProperty(RocketmqLaneConstants.TSF_LANE_ID);
        if (StringUtils.isBlank(laneId)) {
            return pjp.proceed(args);
        }
        LOG.debug("rocketmq consumer lane, thread laneId: {}", laneId);
        TsfLaneIdHolder.setLaneId(laneId);
        try {
            return pjp.proceed(args);
        } finally {
            TsfLaneIdHolder.removeLaneId();
        }
    }

}
