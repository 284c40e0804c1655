package com.tencent.tsf.serviceregistry;

/**
 * Changes the service definition before it is registered; every bean of this type is applied.
 */
public interface TsfRegistrationCustomizer {

    void customize(TsfRegistration registration);
}
