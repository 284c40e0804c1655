package org.springframework.cloud.tsf.faulttolerance.instrument.feign;

import feign.Contract;
import feign.MethodMetadata;

import java.util.List;

/**
 * Holds the contract a TSF fault-tolerance Feign client was given and reads the client's methods
 * with it.
 */
public class TsfFaultToleranceContractHolder implements Contract {

    private final Contract contract;

    public TsfFaultToleranceContractHolder(Contract contract) {
        this.contract = contract;
    }

    @Override
    public List<MethodMetadata> parseAndValidateMetadata(Class<?> targetType) {
        return contract.parseAndValidateMetadata(targetType);
    }
}
