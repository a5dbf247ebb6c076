package com.alibaba.blink.store.client.rpc;

import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.core.rpc.RpcException;

/**
 * The store master service, as reached through its rpc proxy.
 */
public interface SmProxyService {
    /**
     * Throws RpcException when the call to the store master fails.
     */
    Table getTableSchema(String tableName) throws RpcException;
}
