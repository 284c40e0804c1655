/*
 * Tags outgoing RocketMQ messages with the current thread's lane id before they are sent. Two
 * around advices cover the send methods of the default and the transactional producer in the same
 * way: when lane-on is set, they run the lane header preprocessing, read the lane id from
 * TsfLaneIdHolder, and write it as a user property on the first argument. The consumer-side hook
 * and listeners read that same property, so the tag set here decides where the message is
 * consumed.
 */
package com.tencent.tsf.lane.instrument.rocketmq;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.lane.config.TsfLaneRocketMQConfiguration;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;

/**
 * 功能描述:
 * 1。对正常消息加泳道标签
 * 2。对事务消息加泳道标签
 *
 */
@Aspect
@Order(1)
public class RocketMQProducerLaneAspect {

    private static final Logger LOG = LoggerFactory.getLogger(RocketMQProducerLaneAspect.class);

    /**
     * Read at every send so the runtime laneOn flag, not just bean registration, controls tagging.
     */
    @Autowired
    private TsfLaneRocketMQConfiguration tsfLaneRocketMQConfiguration;

    /**
     * 为正常消息添加泳道标签
     */
    @Pointcut("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer.send*(..))")
    private void normalProducerPointcut() {
    }

    /**
     * 为事务消息添加泳道标签
     */
    @Pointcut("execution(* org.apache.rocketmq.client.producer.TransactionMQProducer.send*(..))")
    private void transactionProducerPointcut() {
    }

    /**
     * Proceeds with the same args array it edits, so the tag is on the message the producer
     * actually sends.
     */
    @Around(value = "normalProducerPointcut()")
    public Object aroundNormalProducerMessage(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        // 未使能泳道功能
        if (!tsfLaneRocketMQConfiguration.getLaneOn()) {
            return pjp.proceed(args);
        }

        // 当前节点没有泳道tag增加预处理
        LaneService.headerPreprocess();
        String threadLaneId = TsfLaneIdHolder.getLaneId();
        // A blank id means the sender is not in a lane, so the message goes out untagged and is
        // treated downstream as main traffic.
        if (StringUtils.isBlank(threadLaneId)) {
            return pjp.proceed(args);
        }

        LOG.debug("rocketmq producer lane before, args: {}, thread laneId: {}", args, threadLaneId);
        // The first argument is assumed to be a Message; a non-Message first argument ends up in
        // the catch, and the send then proceeds with no tag.
        try {
            Message message = null;
            if (args.length >= 1) {
                message = (Message)args[0];
            }
            message.putUserProperty(RocketmqLaneConstants.TSF_LANE_ID, threadLaneId);
            args[0] = message;
            LOG.debug("rocketmq producer lane after, args: {}, laneId: {}", message, threadLaneId);
        } catch (Exception e) {
            // 其他异常
            LOG.error("add laneId to kafka message error", e);
        }
        return pjp.proceed(args);
    }

    /**
     * Same steps as the normal-send advice, applied to the transactional producer's send methods.
     */
    @Around(value = "transactionProducerPointcut()")
    public Object aroundTransactionProducerMessage(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        if (!tsfLaneRocketMQConfiguration.getLaneOn()) {
            return pjp.proceed(args);
        }

        // 当前节点没有泳道tag增加预处理
        LaneService.headerPreprocess();
        String threadLaneId = TsfLaneIdHolder.getLaneId();
        if (StringUtils.isBlank(threadLaneId)) {
            return pjp.proceed(args);
        }

        LOG.debug("rocketmq transaction producer lane before, args: {}, thread laneId: {}", args, threadLaneId);
        try {
            Message message = null;
            if (args.length >= 1) {
                message = (Message)args[0];
            }

            // The key is the same constant the consumer hook and listeners read, so changing it on
            // one side alone would break lane matching.
            message.putUserProperty(RocketmqLaneConstants.TSF_LANE_ID, threadLaneId);
            args[0] = message;
            LOG.debug("rocketmq transaction producer lane after, args: {}, laneId: {}", message, threadLaneId);
        } catch (Exception e) {
            // 其他异常
            LOG.error("add transaction laneId to rocketmq message error", e);
        }
        return pjp.proceed(args);
    }

}
