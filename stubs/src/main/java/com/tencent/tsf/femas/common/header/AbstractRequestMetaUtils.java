package com.tencent.tsf.femas.common.header;

/*
 * Stand-in for the femas framework's AbstractRequestMetaUtils (femas-common): reads and writes the
 * metas (for HTTP: the headers) of one request. A server side reads them, a client side writes them.
 */

import java.util.Collections;
import java.util.Map;

public abstract class AbstractRequestMetaUtils {

    /**
     * Runs before the metas of an outgoing request are written.
     */
    public void preprocess() {
    }

    public String getRequestMeta(String name) {
        return null;
    }

    /**
     * The metas whose names start with the prefix, with their full names.
     */
    public Map<String, String> getPrefixRequestMetas(String prefix) {
        return Collections.emptyMap();
    }

    public void setRequestMeta(String name, String value) {
        throw new UnsupportedOperationException("The metas of this request can not be written");
    }

    public void setRequestMetas(Map<String, String> metas) {
        if (metas != null) {
            metas.forEach(this::setRequestMeta);
        }
    }
}
