/*
 * Routes each row written to a list-partitioned parent table to the child table that holds its
 * partition value. On the first getDestTable call it asks FrontendClient for the partition column
 * and finds its index in the writer's column list. Later calls read that column from the row, map
 * the value to a child table name through the catalog, fetch that child's schema over RPC and
 * cache it by value. When holo.create_missing_partition_table is set, a missing child is created
 * and then looked up again.
 */
package com.alibaba.blink.store.client.util;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.client.rpc.request.GetTableSchemaRequest;
import com.alibaba.blink.store.core.configuration.Configuration;
import com.alibaba.blink.store.core.rpc.RpcException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionTableRouter {
    private static Logger LOG = LoggerFactory.getLogger(PartitionTableRouter.class);
    private final Table parentTable;
    private final Configuration configuration;
    /**
     * Cache from partition value text to child table; entries are never removed, so each distinct
     * value is looked up once.
     */
    private Map<String, Table> partitionValueToTables;
    private FrontendClient frontendClient;
    private String partitionCol;
    /**
     * Stays -1 until init finds the partition column in columnNames.
     */
    private int partitionColId = -1;
    private boolean initiated = false;
    private boolean createPartitionTable;
    private List<String> columnNames;

    public PartitionTableRouter(Table schema, Configuration configuration, List<String> columnNames) {
        this.parentTable = schema;
        this.configuration = configuration;
        this.frontendClient = FrontendClient.newFrontendClient(configuration);
        this.partitionValueToTables = new HashMap<>();
        this.createPartitionTable = configuration.getBoolean("holo.create_missing_partition_table", false);
        this.columnNames = columnNames;
    }

    public void init() throws SQLException {
        this.partitionCol = this.frontendClient.getPartitionColName(parentTable.getTableName());
        for (int i = 0; i < columnNames.size(); i++) {
            // If the column name appears more than once, the last index wins.
            if (columnNames.get(i).equals(partitionCol)) {
                partitionColId = i;
            }
        }
        if (partitionColId < 0) {
            throw new RuntimeException("Could not find partition column " + partitionCol);
        }
        LOG.info(parentTable.getTableName() + "'s partition column is " + partitionCol);
        if (createPartitionTable) {
            LOG.info("Will create partition table if not exists.");
        }
    }

    /**
     * Tries the string form first, then the 32-bit integer form; other cell types give null.
     */
    private String getPartitionValString(Cell cell) {
        String val = cell.getString();
        if (val != null) {
            return val;
        }
        if (cell.getInt32() != null) {
            return cell.getInt32().toString();
        }
        return null;
    }

    public Table getDestTable(List<Cell> row) throws RpcException, SQLException {
        // init runs on the first call; if it throws, initiated stays false and the next call tries
        // again.
        if (!this.initiated) {
            init();
            this.initiated = true;
        }
        String partitionValue = getPartitionValString(row.get(partitionColId));
        Table partitionTable = partitionValueToTables.get(partitionValue);
        if (partitionTable == null) {
            String partitionTableName = null;
            try {
                partitionTableName = this.frontendClient.getPartitionTable(parentTable.getTableName(), partitionValue);
            } catch (SQLException e) {
                // Only a missing partition with creation enabled is handled; a failure of the
                // second lookup, including a still-missing partition, propagates.
                if (e instanceof PartitionTableNotExsitException && createPartitionTable) {
                    this.frontendClient.tryCreatePartitonTable(parentTable.getTableName(), partitionValue);
                    partitionTableName = this.frontendClient.getPartitionTable(parentTable.getTableName(), partitionValue);
                } else {
                    throw e;
                }
            }
            // Fetches the child table's schema through the parent's proxy service before caching
            // it.
            partitionTable = new GetTableSchemaRequest(parentTable.getSmProxyService(), partitionTableName).handle();
            partitionValueToTables.put(partitionValue, partitionTable);
        }
        return partitionTable;
    }
}
