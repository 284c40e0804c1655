/*
 * Test fixture that brings up an embedded RocketMQ name server and broker. The constructor does
 * everything in order: it sets the JVM-wide system properties, starts the name server, starts the
 * broker pointed at it, then creates and registers the requested topics. getNamesrvAddr() gives
 * the address clients need, and stop() shuts both down and removes the store.
 */
package com.tencent.tsf.sleuth.instrument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.netty.TlsSystemConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.util.FileSystemUtils;

/**
 * A RocketMQ name server and one broker in this JVM, on free ports of 127.0.0.1, storing under a
 * temporary folder: new RocketMQTestServer("topic"...), getNamesrvAddr(), stop().
 */
public class RocketMQTestServer {

    /**
     * Temporary directory holding the name server's config files and the broker's store and commit
     * log; deleted by stop().
     */
    private final File store;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    public RocketMQTestServer(String... topics) throws Exception {
        // as the broker's own start-up does: else it registers its topics in a form the name server ignores
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // plain TCP: no TLS context to build
        System.setProperty(TlsSystemConfig.TLS_SERVER_MODE, "disabled");
        store = Files.createTempDirectory("rocketmq").toFile();
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(TracingTestApplication.freePort());
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(store, "namesrv.properties").getPath());
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        namesrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("test-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // the broker also listens on its port - 2 (VIP channel)
        brokerNetty.setListenPort(brokerPort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        // A 4 MB commit log file keeps the temporary store small.
        storeConfig.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        storeConfig.setHaListenPort(TracingTestApplication.freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        for (String topic : topics) {
            // Each topic gets one read and one write queue; topics are added after start() and
            // before registration, so the name server learns them in the next step.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        }
        // Pushes the broker's topics to the name server at once, so producers can route to them
        // without waiting for a later registration.
        broker.registerBrokerAll(true, false, true);
    }

    /**
     * Draws free ports until one whose port - 2 can also be bound; the probe socket is closed by
     * try-with-resources before returning, so the broker can take it. If 50002 is free but 50000
     * is busy, another port is drawn.
     */
    private static int brokerPort() throws IOException {
        while (true) {
            int port = TracingTestApplication.freePort();
            try (java.net.ServerSocket vip = new java.net.ServerSocket(port - 2)) {
                return port;
            } catch (IOException e) {
                // taken: another
            }
        }
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    /**
     * Broker first, then the name server, then the store directory, so the files are removed only
     * after the broker stops using them.
     */
    public void stop() {
        broker.shutdown();
        namesrv.shutdown();
        FileSystemUtils.deleteRecursively(store);
    }
}
