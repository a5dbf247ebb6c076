package com.alibaba.blink.store.client.util;

import java.sql.SQLException;

/**
 * No partition child table holds the asked partition value.
 */
public class PartitionTableNotExsitException extends SQLException {
    /**
     * Extends SQLException, so code that catches SQLException also catches this miss.
     */
    public PartitionTableNotExsitException(String message) {
        super(message);
    }
}
