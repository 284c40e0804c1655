/*
 * Starts an in-memory MongoDB server on a free local port. Through MongoTemplate it inserts a
 * document with a random marker and reads it back. It then checks the mongodb.find-one span aimed
 * at that port: a CLIENT span with the database from the URI as its remote interface and a success
 * result. The server is shut down in finally whether or not the context started.
 */
package com.tencent.tsf.sleuth.instrument.mongodb;

import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.get;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.span;
import static com.tencent.tsf.sleuth.instrument.TracingTestApplication.tag;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.google.gson.JsonObject;
import com.tencent.tsf.sleuth.instrument.TracingTestApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * MongoTemplate calls give spans named after the method. MongoDB is mongo-java-server, in memory in
 * this JVM.
 */
class MongoTracingTest {

    @Test
    void mongoTemplateCallsGiveSpans() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Port 0 asks the OS for a free port; getLocalAddress() then gives the real one, used both
        // in the URI and in the span lookup.
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        String marker = UUID.randomUUID().toString();
        try (ConfigurableApplicationContext context = TracingTestApplication.run(Object.class,
                "spring.data.mongodb.uri=mongodb://127.0.0.1:" + address.getPort() + "/tsf_test",
                TracingTestApplication.excludeBut("Mongo"))) {
            MongoTemplate template = context.getBean(MongoTemplate.class);
            template.insert(new Document("marker", marker), "things");
            // The read-back proves the insert reached the server, and findOne is the call whose
            // span is checked below.
            assertThat(template.findOne(query(where("marker").is(marker)), Document.class, "things")).isNotNull();
        } finally {
            mongo.shutdownNow();
        }
        // Both the name and the remote port must match, so spans sent to other servers are not
        // picked; the port is read as an int, so a matching name without a remoteEndpoint would
        // throw here.
        JsonObject span = span(s -> "mongodb.find-one".equals(get(s, "name"))
                && address.getPort() == s.getAsJsonObject("remoteEndpoint").get("port").getAsInt());
        assertThat(get(span, "kind")).isEqualTo("CLIENT");
        assertThat(tag(span, "remoteInterface")).isEqualTo("tsf_test");
        assertThat(tag(span, "resultStatus")).isEqualTo("success");
    }
}
