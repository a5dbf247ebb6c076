/*
 * Holds an immutable host and port; ActorLocation extends it and replaces toString.
 */
package com.alibaba.blink.store.core;

/**
 * Host and port of a server.
 */
public class ServerName {
    private final String host;
    private final int port;

    public ServerName(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
