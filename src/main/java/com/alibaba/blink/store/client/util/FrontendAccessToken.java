package com.alibaba.blink.store.client.util;

import com.alibaba.blink.store.core.ServerName;

/**
 * What the frontend's ACL check grants: the store master location, the token, the rpc version and
 * the rpc proxy server, which is null when none is used.
 */
public class FrontendAccessToken {
    private final ServerName storeMasterLocation;
    private final String token;
    private final int rpcVersion;
    /**
     * Null when no rpc proxy is used, so check it before calling getHost or getPort.
     */
    private final ServerName proxyServer;

    /**
     * No argument is checked, so every field except rpcVersion may be null.
     */
    public FrontendAccessToken(ServerName storeMasterLocation, String token, int rpcVersion, ServerName proxyServer) {
        this.storeMasterLocation = storeMasterLocation;
        this.token = token;
        this.rpcVersion = rpcVersion;
        this.proxyServer = proxyServer;
    }

    public ServerName getStoreMasterLocation() {
        return storeMasterLocation;
    }

    public String getToken() {
        return token;
    }

    public int getRpcVersion() {
        return rpcVersion;
    }

    public ServerName getProxyServer() {
        return proxyServer;
    }
}
