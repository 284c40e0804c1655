/*
 * Turns a numeric HTTP status code string into the name of its Spring status series, so "404"
 * becomes CLIENT_ERROR.
 */
package com.tencent.tsf.monitor.util;

import org.springframework.http.HttpStatus;

public class HttpStatusUtils {
    public static String httpStatusSerial(String httpStatusCode) {
        try {
            Integer intCode = Integer.valueOf(httpStatusCode);
            HttpStatus httpStatus = HttpStatus.valueOf(intCode);
            return httpStatus.series().toString();
        } catch (NumberFormatException nfe) {
            // ignore
        } catch (IllegalArgumentException iae) {
            // ignore
        }
        // Reached when the text is not a number (including null) or is a number HttpStatus does
        // not know, such as "999", so the caller gets its own string back.
        return httpStatusCode;
    }
}
