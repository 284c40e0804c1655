/*
 * Rewires Feign client builders as Spring creates them: before each bean initializes, any
 * Feign.Builder gets the injected invocation handler factory and a contract holder wrapping
 * Feign's default contract. The factory comes in through the constructor and is shared by every
 * builder processed.
 */
package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Contract;
import feign.Feign;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class TsfFaultToleranceFeignBeanPostProcessor implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TsfFaultToleranceFeignBeanPostProcessor.class);

    private Tsf2020InvocationHandlerFactory factory;

    public TsfFaultToleranceFeignBeanPostProcessor(Tsf2020InvocationHandlerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Builders that are already TsfFaultToleranceFeign.Builder instances are skipped, so only
        // other Feign builders get rewired.
        if (bean instanceof Feign.Builder && !(bean instanceof TsfFaultToleranceFeign.Builder)) {
            logger.info("[TSF FAULT TOLERANCE INIT] INIT FAULT TOLERANCE FEIGN INTERCEPTOR BEAN");
            Feign.Builder builder = (Feign.Builder) bean;
            // Any contract set on the builder earlier is replaced, because the holder always wraps
            // a fresh Contract.Default rather than the existing contract.
            return builder.invocationHandlerFactory(factory)
                .contract(new TsfFaultToleranceContractHolder(new Contract.Default()));
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
