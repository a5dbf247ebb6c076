package com.alibaba.blink.store.client;

import com.alibaba.blink.store.client.rpc.SmProxyService;

/**
 * A table's schema as the store master returns it: the table's name and the store master service
 * it came from.
 */
public class Table {
    private final String tableName;
    private final SmProxyService smProxyService;

    /**
     * Neither argument is checked. The service kept here is the one that answered for this table.
     */
    public Table(String tableName, SmProxyService smProxyService) {
        this.tableName = tableName;
        this.smProxyService = smProxyService;
    }

    public String getTableName() {
        return tableName;
    }

    public SmProxyService getSmProxyService() {
        return smProxyService;
    }
}
