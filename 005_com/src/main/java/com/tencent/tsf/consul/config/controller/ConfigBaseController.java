/*
 * Empty REST controller bean that declares no handler methods or mappings.
 */
package com.tencent.tsf.consul.config.controller;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigBaseController {
}
