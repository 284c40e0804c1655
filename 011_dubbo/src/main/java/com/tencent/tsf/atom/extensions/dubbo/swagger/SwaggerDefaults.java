package com.tencent.tsf.atom.extensions.dubbo.swagger;

import springfox.documentation.spi.service.contexts.Defaults;

/**
 * springfox's defaults (ignored parameter types, operation and API orderings) for the Dubbo API
 * document.
 */
public class SwaggerDefaults extends Defaults {
}
