package com.tencent.tsf.atom.monitor.invocation.util;

import org.springframework.http.HttpStatus;

public class HttpStatusUtils {
    /**
     * Returns the series name of the given HTTP status code, or the input itself
     * when it is not a number or not a known status.
     */
    public static String httpStatusSerial(String httpStatusCode) {
        try {
            Integer intCode = Integer.valueOf(httpStatusCode);
            HttpStatus httpStatus = HttpStatus.valueOf(intCode);
            return httpStatus.series().toString();
        } catch (NumberFormatException nfe) {
            return httpStatusCode;
        } catch (IllegalArgumentException iae) {
            return httpStatusCode;
        }
    }
}
