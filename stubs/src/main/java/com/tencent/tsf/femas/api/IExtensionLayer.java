package com.tencent.tsf.femas.api;

/**
 * Stand-in for the femas framework's extension layer: the governance hooks an adaptor plugs into the
 * calls. The callers built so far call none of its members.
 */
public interface IExtensionLayer {
}
