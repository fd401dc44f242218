/*
 * Hands out Milvus clients, one per host:port, kept in a static map for the life of the process.
 */
package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Milvus client for the host and port settings (gai.milvus.host, gai.milvus.port); one client per address.
 */
public class MilvusClientFactory {

    private static final Map<String, MilvusServiceClient> CLIENTS = new ConcurrentHashMap<>();

    private MilvusClientFactory() {
    }

    public static MilvusServiceClient getClient() {
        // Settings are read on each call, so a new address gets a new client while old ones stay
        // in the map.
        String host = System.getProperty("gai.milvus.host", "localhost");
        int port = Integer.parseInt(System.getProperty("gai.milvus.port", "19530"));
        return CLIENTS.computeIfAbsent(host + ":" + port, k ->
                new MilvusServiceClient(ConnectParam.newBuilder().withHost(host).withPort(port).build()));
    }
}
