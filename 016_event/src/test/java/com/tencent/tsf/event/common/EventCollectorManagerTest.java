/*
 * Checks end to end that a customize event added to the collector for a stub event master is
 * posted, as a one-element JSON array, to /event/report within five seconds.
 */
package com.tencent.tsf.event.common;

import com.tencent.tsf.event.request.CustomizeEvent;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import com.tencent.tsf.stubs.eventmaster.EventMaster;

import static org.assertj.core.api.Assertions.assertThat;

class EventCollectorManagerTest {

    @Test
    void customizeEventIsPostedToEventReportInNextBatch() throws Exception {
        EventMaster eventMaster = EventMaster.start(0);
        try {
            CustomizeEvent event = new CustomizeEvent();
            event.setEvent("扩容");
            EventCollectorManager.getEventCollector("127.0.0.1", eventMaster.getPort()).addEvent(event);

            EventMaster.Post post = eventMaster.poll(5, TimeUnit.SECONDS);
            assertThat(post).isNotNull();
            assertThat(post.path).isEqualTo("/event/report");
            assertThat(post.body).isEqualTo("[{\"event\":\"扩容\"}]");
        } finally {
            // Stopped in finally so that a failed assertion does not leave the stub running.
            eventMaster.stop();
        }
    }
}
