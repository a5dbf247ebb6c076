package com.alibaba.blink.store.client.rpc;

import com.alibaba.blink.store.client.Table;

/**
 * Stand-in for the store master, which cannot be had here: it answers a schema request with the
 * Table of the asked name, bound to this service. Built with the test sources only.
 */
public class SmProxyServiceStub implements SmProxyService {
    @Override
    public Table getTableSchema(String tableName) {
        return new Table(tableName, this);
    }
}
