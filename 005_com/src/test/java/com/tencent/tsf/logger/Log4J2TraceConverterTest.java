/*
 * Checks the %trace pattern of a Log4j2 layout once TLoggerContextInitializer has run on a context
 * with an application name and a log file.
 */
package com.tencent.tsf.logger;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

class Log4J2TraceConverterTest {

    @Test
    void traceInALog4j2PatternPrintsTheApplicationAndTheTraceFields() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("spring.application.name", "provider", "logging.file.name", "provider.log")));
        // The initializer reads the application name from this environment.
        new TLoggerContextInitializer().initialize(context);
        PatternLayout layout = PatternLayout.newBuilder().withPattern("%trace %m").build();

        SortedArrayStringMap mdc = new SortedArrayStringMap();
        mdc.putValue("traceId", "5f2b");
        mdc.putValue("spanId", "9c1d");
        mdc.putValue("spanExportable", "true");
        // With all three MDC values, the application name comes first, then the trace id, span id
        // and export flag, comma-separated in brackets.
        assertThat(layout.toSerializable(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("hi")).setContextData(mdc).build()))
                .isEqualTo("[provider,5f2b,9c1d,true] hi");
        // Without context data the trace fields print empty, but their commas stay.
        assertThat(layout.toSerializable(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("hi")).build()))
                .isEqualTo("[provider,,,] hi");
    }
}
