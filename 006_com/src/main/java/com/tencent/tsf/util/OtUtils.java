package com.tencent.tsf.util;

/**
 * Gives OpenTelemetry the name this service registers under.
 */
public final class OtUtils {

    /**
     * The system property an OpenTelemetry agent or SDK reads the service name from.
     */
    public static final String OT_SERVICE_NAME_KEY = "otel.service.name";

    private static volatile String springApplicationName;

    /**
     * Priority of the source that set the service name; none yet.
     */
    private static int otServiceNamePriority = Integer.MIN_VALUE;

    private OtUtils() {
    }

    public static void setSpringApplicationName(String name) {
        springApplicationName = name;
    }

    /**
     * Sets the service name unless the user set it (-Dotel.service.name) or a source of higher
     * priority did.
     */
    public static synchronized void setOtServiceNameIfNeeded(String serviceName, int priority) {
        boolean setByUser = otServiceNamePriority == Integer.MIN_VALUE && System.getProperty(OT_SERVICE_NAME_KEY) != null;
        if (!setByUser && priority >= otServiceNamePriority) {
            System.setProperty(OT_SERVICE_NAME_KEY, serviceName);
            otServiceNamePriority = priority;
        }
    }
}
