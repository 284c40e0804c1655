package com.tencent.tsf.logger;

import java.util.Arrays;
import java.util.List;

/**
 * What the trace log converters print after the application name: the MDC keys of the trace id, the span id
 * and whether the span is exported.
 */
public interface ConverterBase {

    List<String> MDC_KEYS = Arrays.asList("traceId", "spanId", "spanExportable");
}
