package com.alibaba.blink.store.example;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.client.rpc.SmProxyServiceStub;
import com.alibaba.blink.store.client.rpc.request.GetTableSchemaRequest;
import com.alibaba.blink.store.client.util.FrontendAccessToken;
import com.alibaba.blink.store.client.util.FrontendClient;
import com.alibaba.blink.store.client.util.PartitionTableRouter;
import com.alibaba.blink.store.core.configuration.Configuration;

import java.util.Collections;

/**
 * Example: asks the frontend about a partitioned table, then routes one row for each partition
 * value to its child table. Arguments: the table, then the partition values.
 */
public class PartitionExample {
    public static void main(String[] args) throws Exception {
        // args[0] is the table and the rest are partition values, so running with no arguments
        // throws ArrayIndexOutOfBoundsException.
        String table = args[0];
        Configuration conf = new Configuration();
        conf.setString("holo.frontend.host", "127.0.0.1");
        conf.setString("holo.frontend.server.port", "5432");
        conf.setString("holo.sql.retry_times", "10");
        conf.setString("holo.sql.retry_interval", "100");
        // With this set to true, a partition value that has no child table gets one created
        // instead of failing, as PartitionTableRouterTest shows for pr_int_7.
        conf.setString("holo.create_missing_partition_table", "true");

        FrontendClient client = FrontendClient.newFrontendClient(conf);
        FrontendAccessToken token = client.getFrontendAccessToken(table, "INSERT");
        System.out.println("store master: " + token.getStoreMasterLocation() + ", rpc version: " + token.getRpcVersion());
        System.out.println("table meta: " + client.getTableMeta(table));
        System.out.println("shard count: " + client.getShardSize(table));
        String partitionCol = client.getPartitionColName(table);
        System.out.println("partition column: " + partitionCol);

        // the store master stand-in gives the parent's Table; each row holds the partition column only
        Table parent = new GetTableSchemaRequest(new SmProxyServiceStub(), table).handle();
        // The column list names only the partition column, so each row below is a single cell at
        // index 0.
        PartitionTableRouter router = new PartitionTableRouter(parent, conf, Collections.singletonList(partitionCol));
        // Starts at 1 because args[0] is the table.
        for (int i = 1; i < args.length; i++) {
            Table dest = router.getDestTable(Collections.singletonList(new Cell(args[i])));
            System.out.println(args[i] + " -> " + dest.getTableName());
        }
    }
}
