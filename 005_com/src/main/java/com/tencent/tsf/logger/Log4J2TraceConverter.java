/*
 * Log4j2 pattern converter for the %trace key. It writes a bracketed, comma-separated field that
 * starts with the Spring application name and then gives the value of each key in MDC_KEYS taken
 * from the event's context data. A single shared instance is always returned, because format keeps
 * no state between events.
 */
package com.tencent.tsf.logger;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

/**
 * log4j2 trace converter
 *
 */
@Plugin(name = "LogIdPatternConverter", category = "Converter")
@ConverterKeys({"trace"})
public class Log4J2TraceConverter extends LogEventPatternConverter implements ConverterBase {

    private static final Log4J2TraceConverter INSTANCE = new Log4J2TraceConverter();

    /**
     * get an instance
     *
     * @param options options
     * @return instance
     */
    public static Log4J2TraceConverter newInstance(String[] options) {
        // The options are ignored; every pattern that uses %trace shares this one instance.
        return INSTANCE;
    }

    /**
     * create a trace converter
     */
    private Log4J2TraceConverter() {
        super("trace", "trace");
    }

    @Override
    public void format(LogEvent event, StringBuilder toAppendTo) {
        ReadOnlyStringMap contextData = event.getContextData();
        StringBuffer stringBuffer = new StringBuffer("[")
                .append(TLoggerContextInitializer.springApplicationName);

        // When the event has no context data, a fixed "[app,,,]" is written. For an app named
        // "order" that gives "[order,,,]".
        if (contextData == null || contextData.size() == 0) {
            stringBuffer.append(",,,]");
            toAppendTo.append(stringBuffer);

            return;
        }

        // Each key adds a comma and then its value, or nothing when the key is absent, so a
        // missing key still keeps its empty slot in position.
        for (String key : MDC_KEYS) {
            String value = contextData.getValue(key);
            stringBuffer.append(",").append(value == null ? "" : value);
        }
        stringBuffer.append("]");

        toAppendTo.append(stringBuffer.toString());
    }
}
