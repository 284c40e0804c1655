package com.tencent.tsf.sleuth.instrument.cmq;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qcloud.cmq.Account;
import com.qcloud.cmq.Message;
import com.qcloud.cmq.client.consumer.Consumer;
import com.qcloud.cmq.client.consumer.ReceiveResult;
import com.qcloud.cmq.client.producer.Producer;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * CMQ sends and receives over TCP and HTTP give client and server spans of one trace, the trace
 * headers riding in the message body. The CMQ clients and server are the stand-ins (stubs/).
 */
class CMQTracingTest {

    @Test
    void tcpAndHttpSendAndReceiveGiveJoinedSpans() throws Exception {
        String tcpQueue = "tcp-" + UUID.randomUUID();
        String httpQueue = "http-" + UUID.randomUUID();
        try (ConfigurableApplicationContext context = TracingTestApplication.run(Object.class,
                "tsf.cmq.endpoint=http://127.0.0.1:8080")) {
            // TCP: the body on the wire carries the trace headers (B3, in the single-header form
            // Sleuth propagates), the consumer gets it unwrapped
            Producer producer = context.getBean(Producer.class);
            assertThat(producer.send(tcpQueue, "raw").getReturnCode()).isZero();
            assertThat(producer.send(tcpQueue, "hello").getReturnCode()).isZero();
            JsonObject wire = JsonParser.parseString(new Consumer(Collections.emptyList()).receiveMsg(tcpQueue).getMessage().getData())
                    .getAsJsonObject();
            assertThat(wire.get("cmqbody").getAsString()).isEqualTo("raw");
            assertThat(wire.keySet()).contains("b3");
            ReceiveResult received = onOwnThread(() -> context.getBean(Consumer.class).receiveMsg(tcpQueue));
            assertThat(received.getMessage().getData()).isEqualTo("hello");
            assertThat(received.getMessage().getSpan()).isNotNull();

            // HTTP: the received message names its span, which the application can join
            Account account = context.getBean(Account.class);
            account.getQueue(httpQueue).sendMessage("hi");
            List<Message> messages = account.getQueue(httpQueue).batchReceiveMessage(10);
            assertThat(messages).extracting(m -> m.msgBody).containsExactly("hi");
            assertThat(onOwnThread(() -> context.getBean(JoinSapn.class).joinBatchReceiveSpan(messages.get(0)))).isTrue();
        }
        // span names are kept in lower case
        assertJoined("sendintercept", "receiveintercept", "sendIntercept/" + tcpQueue, "receiveIntercept/" + tcpQueue);
        assertJoined("sendmessage", "batchreceivemessage", "sendMessage/" + httpQueue, "batchReceiveMessage/" + httpQueue);
    }

    /**
     * A receive leaves the message's span in scope on the receiving thread, as the code means it to:
     * a thread of its own keeps it there.
     */
    private static <T> T onOwnThread(Callable<T> call) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get();
        } finally {
            thread.shutdown();
        }
    }

    private static void assertJoined(String clientName, String serverName, String clientQueue, String serverQueue) throws Exception {
        JsonObject server = span(s -> serverName.equals(get(s, "name")) && serverQueue.equals(tag(s, "remoteInterface")));
        JsonObject client = span(s -> clientName.equals(get(s, "name")) && get(s, "id").equals(get(server, "parentId")));
        assertThat(get(client, "kind")).isEqualTo("CLIENT");
        assertThat(get(server, "kind")).isEqualTo("SERVER");
        assertThat(get(server, "traceId")).isEqualTo(get(client, "traceId"));
        assertThat(tag(client, "remoteInterface")).isEqualTo(clientQueue);
        assertThat(tag(client, "resultStatus")).isEqualTo("success");
        assertThat(get(client.getAsJsonObject("remoteEndpoint"), "serviceName")).isEqualTo("cmq");
    }
}
