/*
 * Wraps one schema lookup: the service and table name are fixed at construction, and handle passes
 * the name to the service and returns the Table it gives back.
 */
package com.alibaba.blink.store.client.rpc.request;

import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.client.rpc.SmProxyService;
import com.alibaba.blink.store.core.rpc.RpcException;

/**
 * Asks the store master for the schema of one table.
 */
public class GetTableSchemaRequest {
    private final SmProxyService service;
    private final String tableName;

    public GetTableSchemaRequest(SmProxyService service, String tableName) {
        this.service = service;
        this.tableName = tableName;
    }

    /**
     * Any RpcException from the service reaches the caller unchanged.
     */
    public Table handle() throws RpcException {
        return service.getTableSchema(tableName);
    }
}
