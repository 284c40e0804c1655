/*
 * Answers /hello with a greeting read from config, and queues a custom event with the event
 * collector at a configured host and port.
 */
package com.tencent.tsf.example.provider;

import com.tencent.tsf.event.common.EventCollectorManager;
import com.tencent.tsf.event.request.CustomizeEvent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProviderController {

    /**
     * The service name, which /hello appends to the greeting.
     */
    @Value("${spring.application.name}")
    private String name;

    // config/<service name>/greeting in Consul KV, read at start
    @Value("${greeting:hello}")
    private String greeting;

    @Value("${tsf_event_master_ip:127.0.0.1}")
    private String eventMasterIp;

    @Value("${tsf_event_master_port:15200}")
    private int eventMasterPort;

    @GetMapping("/hello")
    public String hello() {
        // For example, with greeting "hello dev" and name provider this returns "hello dev from
        // provider".
        return greeting + " from " + name;
    }

    @GetMapping("/event")
    public String event(@RequestParam String event) {
        CustomizeEvent customizeEvent = new CustomizeEvent();
        customizeEvent.setEvent(event);
        // Gets the collector for this host and port and adds the event. The endpoint answers
        // "queued" straight after addEvent returns.
        EventCollectorManager.getEventCollector(eventMasterIp, eventMasterPort).addEvent(customizeEvent);
        return "queued";
    }
}
