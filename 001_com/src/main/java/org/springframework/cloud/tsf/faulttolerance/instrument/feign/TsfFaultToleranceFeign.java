package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Contract;
import feign.Feign;
import feign.InvocationHandlerFactory;

/**
 * Feign clients built with the TSF fault-tolerance invocation handler.
 */
public final class TsfFaultToleranceFeign {

    private TsfFaultToleranceFeign() {
    }

    public static Builder builder(InvocationHandlerFactory invocationHandlerFactory) {
        Builder builder = new Builder();
        builder.invocationHandlerFactory(invocationHandlerFactory);
        return builder;
    }

    /**
     * A Feign builder that keeps any contract it is given inside a
     * {@link TsfFaultToleranceContractHolder}.
     */
    public static class Builder extends Feign.Builder {

        @Override
        public Feign.Builder contract(Contract contract) {
            return super.contract(contract instanceof TsfFaultToleranceContractHolder ? contract
                    : new TsfFaultToleranceContractHolder(contract));
        }
    }
}
