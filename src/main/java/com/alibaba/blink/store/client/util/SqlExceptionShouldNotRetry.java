package com.alibaba.blink.store.client.util;

import java.sql.SQLException;

/**
 * An SQLException that retrying cannot mend, such as a frontend that does not accept connections.
 */
public class SqlExceptionShouldNotRetry extends SQLException {
    public SqlExceptionShouldNotRetry(SQLException cause) {
        // Keeps the cause's message and SQLState, and the cause itself for its trace.
        super(cause.getMessage(), cause.getSQLState(), cause);
    }
}
