package com.tencent.tsf.lane.instrument.kafka;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.femas.governance.lane.LaneService;
import com.tencent.tsf.lane.config.TsfLaneKafkaConfiguration;
import com.tencent.tsf.lane.sync.TsfActiveLane;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.CollectionUtils;

/**
 * 功能描述:
 * 1。KafkaTemplate 发送的消息加泳道标签 (record header tsf_laneId)
 * 2。@KafkaListener 只消费本节点应消费的消息, 消费时线程带消息的泳道id
 */
@Aspect
@Order(1)
public class KafkaLaneAspect {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaLaneAspect.class);

    /**
     * 将泳道标签写入到消息头中的key
     */
    public static final String TSF_LANE_ID = "tsf_laneId";

    @Autowired
    private TsfLaneKafkaConfiguration tsfLaneKafkaConfiguration;

    @Autowired
    private TsfActiveLane tsfActiveLane;

    /**
     * Writes the thread's lane id into the record as a header. The send forms by topic are sent as
     * the record they stand for, on the template itself, so that the header is added once.
     */
    @Around("execution(* org.springframework.kafka.core.KafkaTemplate.send(..))")
    public Object aroundSend(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        if (!tsfLaneKafkaConfiguration.getLaneOn()) {
            return pjp.proceed(args);
        }
        LaneService.headerPreprocess();
        String threadLaneId = TsfLaneIdHolder.getLaneId();
        if (StringUtils.isBlank(threadLaneId)) {
            return pjp.proceed(args);
        }
        LOG.debug("kafka producer lane, thread laneId: {}", threadLaneId);
        ProducerRecord<Object, Object> record;
        if (args[0] instanceof ProducerRecord) {
            record = (ProducerRecord<Object, Object>) args[0];
        } else if (args[0] instanceof String) {
            // (topic, data), (topic, key, data), (topic, partition, key, data), (topic, partition, timestamp, key, data)
            Object key = args.length >= 3 ? args[args.length - 2] : null;
            Integer partition = args.length >= 4 ? (Integer) args[1] : null;
            Long timestamp = args.length == 5 ? (Long) args[2] : null;
            record = new ProducerRecord<>((String) args[0], partition, timestamp, key, args[args.length - 1]);
        } else {
            return pjp.proceed(args);
        }
        record.headers().add(TSF_LANE_ID, threadLaneId.getBytes(StandardCharsets.UTF_8));
        if (record == args[0]) {
            return pjp.proceed(args);
        }
        return ((KafkaTemplate<Object, Object>) pjp.getTarget()).send(record);
    }

    /**
     * A listener called with a record consumes it only if this node takes its lane, and meanwhile its
     * thread carries the record's lane id; any other call goes through untouched.
     */
    @Around("@annotation(org.springframework.kafka.annotation.KafkaListener)")
    public Object aroundListener(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        ConsumerRecord<?, ?> record = null;
        for (Object arg : args) {
            if (arg instanceof ConsumerRecord) {
                record = (ConsumerRecord<?, ?>) arg;
            }
        }
        if (!tsfLaneKafkaConfiguration.getLaneOn() || record == null) {
            return pjp.proceed(args);
        }
        Header header = record.headers().lastHeader(TSF_LANE_ID);
        String laneId = header == null ? null : new String(header.value(), StandardCharsets.UTF_8);
        List<String> groupLaneIds = tsfActiveLane.getCurrentGroupLaneIds();
        if (!ifConsume(laneId, groupLaneIds)) {
            // 移除本节点不应消费的消息
            LOG.debug("kafka consumer lane skip, record laneId: {}, group laneId: {}", laneId, groupLaneIds);
            return null;
        }
        if (StringUtils.isBlank(laneId)) {
            return pjp.proceed(args);
        }
        TsfLaneIdHolder.setLaneId(laneId);
        try {
            return pjp.proceed(args);
        } finally {
            TsfLaneIdHolder.removeLaneId();
        }
    }

    /**
     * The rules of LaneFilterMessageHookImpl for RocketMQ, on the flags of tsf.lane.kafka.
     */
    private boolean ifConsume(String recordLaneId, List<String> myLaneId) {
        if (StringUtils.isEmpty(recordLaneId)) {
            return CollectionUtils.isEmpty(myLaneId) || tsfLaneKafkaConfiguration.getLaneConsumeMain();
        }
        if (CollectionUtils.isEmpty(myLaneId)) {
            return tsfLaneKafkaConfiguration.getMainConsumeLane();
        }
        return myLaneId.contains(recordLaneId);
    }

}
