/*
 * Spring passes every bean through postProcessAfterInitialization once it is initialized. A
 * rocketmq-spring listener container gets a lane-aware listener on its push consumer, chosen by
 * the container's consume mode, and then the shared lane filter hook. A bare push consumer gets
 * only the hook. The same bean instance is always returned, so the context keeps the object it
 * built.
 */
package com.tencent.tsf.lane.instrument.rocketmq;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.spring.annotation.ConsumeMode;
import org.apache.rocketmq.spring.support.DefaultRocketMQListenerContainer;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Hands each push consumer the lane filter hook. A listener container of rocketmq-spring also gets
 * the lane listener that puts each message's lane id on the consuming thread.
 */
public class RocketMQConsumerPostProcessor implements BeanPostProcessor {

    /**
     * One hook instance is registered on every consumer this processor sees.
     */
    private final LaneFilterMessageHookImpl laneFilterMessageHookImpl;

    public RocketMQConsumerPostProcessor(LaneFilterMessageHookImpl laneFilterMessageHookImpl) {
        this.laneFilterMessageHookImpl = laneFilterMessageHookImpl;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof DefaultRocketMQListenerContainer) {
            DefaultRocketMQListenerContainer container = (DefaultRocketMQListenerContainer) bean;
            DefaultMQPushConsumer consumer = container.getConsumer();
            // The listener kind follows the container's consume mode, so orderly containers keep
            // consuming in order.
            if (container.getConsumeMode() == ConsumeMode.ORDERLY) {
                consumer.registerMessageListener(new SpringMessageListenerOrderly(container));
            } else {
                consumer.registerMessageListener(new SpringMessageListenerConcurrently(container));
            }
            // The hook sits on the consumer's implementation, so it applies whichever listener
            // kind was chosen above.
            consumer.getDefaultMQPushConsumerImpl().registerFilterMessageHook(laneFilterMessageHookImpl);
        } else if (bean instanceof DefaultMQPushConsumer) {
            ((DefaultMQPushConsumer) bean).getDefaultMQPushConsumerImpl().registerFilterMessageHook(laneFilterMessageHookImpl);
        }
        return bean;
    }

}
