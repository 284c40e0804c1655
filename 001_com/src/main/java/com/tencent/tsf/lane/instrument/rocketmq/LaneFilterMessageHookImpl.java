/*
 * Filters each pulled RocketMQ batch so a consumer only keeps the messages whose lane id fits this
 * node's lane group. filterMessage reads the group lane ids once per batch, then removes unwanted
 * messages from the context's list in place through its iterator. The keep-or-drop decision for
 * each message is made by ifConsume, using the message's lane user property and two configuration
 * flags.
 */
package com.tencent.tsf.lane.instrument.rocketmq;

import com.tencent.cloud.tsf.lane.service.TsfLaneIdHolder;
import com.tencent.tsf.lane.config.TsfLaneRocketMQConfiguration;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.client.hook.FilterMessageContext;
import org.apache.rocketmq.client.hook.FilterMessageHook;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class LaneFilterMessageHookImpl implements FilterMessageHook {

    private static final Logger LOG = LoggerFactory.getLogger(LaneFilterMessageHookImpl.class);

    @Autowired
    private TsfLaneRocketMQConfiguration tsfLaneRocketMQConfiguration;

    @Override
    public String hookName() {
        return "laneFilterMessageHookImpl";
    }

    @Override
    public void filterMessage(FilterMessageContext context) {
        // The switch is read from the bound configuration on every batch, so with lane-on false
        // the batch is left untouched.
        if (!tsfLaneRocketMQConfiguration.getLaneOn()) {
            return;
        }
        List<String> groupLaneIdSet = TsfLaneIdHolder.getCurrentGroupLaneIds();
        LOG.debug("rocketmq consumer lane before, args: {}, group laneId: {}", context, groupLaneIdSet);
        try {
            List<MessageExt> messageList = context.getMsgList();
            // Removing through the iterator changes the list held by the context, which is how
            // dropped messages are withheld from delivery.
            Iterator<MessageExt> iterator = messageList.iterator();
            while (iterator.hasNext()) {
                MessageExt record = iterator.next();
                String laneId = getConsumerRecordLaneId(record);
                boolean ifConsume = ifConsume(laneId, groupLaneIdSet);
                if (!ifConsume) {
                    // 移除本节点不应消费的消息
                    iterator.remove();
                }
            }
            LOG.debug("rocketmq consumer lane after, args: {}, group laneId: {}", context, groupLaneIdSet);
        } catch (Exception e) {
            LOG.error("extract laneId from rocketmq message error", e);
        }
    }

    /**
     * Four cases: no message lane and no node lanes keeps the message; no message lane with node
     * lanes follows laneConsumeMain; a message lane with no node lanes follows mainConsumeLane;
     * both present keeps it only on an exact match, so "lane-a" against ["lane-a","lane-b"] is
     * kept and "lane-c" is dropped.
     */
    private boolean ifConsume(String messageLaneId, List<String> myLaneId) {
        // 消息中没有泳道标签
        if (StringUtils.isEmpty(messageLaneId)) {
            // 节点没有泳道标签;消费消息
            if (CollectionUtils.isEmpty(myLaneId)) {
                return true;
            }
            // 节点有泳道标签; 根据配置判断
            return tsfLaneRocketMQConfiguration.getLaneConsumeMain();
        } else {
            // 消息中有泳道标签
            // 如果节点没有泳道标签，根据配置项判断
            if (CollectionUtils.isEmpty(myLaneId)) {
                boolean consume = false;
                // consume starts false, so the result is exactly the mainConsumeLane flag.
                consume = consume || tsfLaneRocketMQConfiguration.getMainConsumeLane();
                if (consume) {
                    LOG.debug("rocketmq consumer lane consume main, message laneId: {}, group laneId: {}", messageLaneId,
                        myLaneId);
                    return true;
                } else {
                    return false;
                }
            } else {
                // 消息有泳道标签，节点有泳道标签，需匹配，才能被消费
                boolean contains = myLaneId.contains(messageLaneId);
                LOG.debug("rocketmq consumer lane consume lane, message laneId: {}, group laneId: {}", messageLaneId,
                    myLaneId);
                return contains;
            }
        }
    }

    /**
     * Returns null when the producer did not tag the message, which ifConsume treats as a message
     * with no lane.
     */
    private String getConsumerRecordLaneId(MessageExt record) {
        return record.getUserProperty(RocketmqLaneConstants.TSF_LANE_ID);
    }

}
