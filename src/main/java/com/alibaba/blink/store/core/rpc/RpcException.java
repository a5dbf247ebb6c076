package com.alibaba.blink.store.core.rpc;

/**
 * A failed call to a store service.
 */
public class RpcException extends Exception {
}
