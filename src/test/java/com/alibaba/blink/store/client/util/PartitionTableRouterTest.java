/*
 * Tests PartitionTableRouter end to end: setUp creates two list-partitioned parents on the same
 * columns, router wraps a parent's Table from SmProxyServiceStub with a configuration and column
 * names, and route sends one row through getDestTable and returns the chosen child's name. Each
 * test checks routing by a text or int partition column, creation of a missing child when enabled,
 * or the errors for an unknown value or a column list without the partition column.
 */
package com.alibaba.blink.store.client.util;

import static com.alibaba.blink.store.client.util.FrontendClientTest.conf;
import static com.alibaba.blink.store.client.util.FrontendClientTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.client.rpc.SmProxyServiceStub;
import com.alibaba.blink.store.client.rpc.request.GetTableSchemaRequest;
import com.alibaba.blink.store.core.configuration.Configuration;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routes rows through PartitionTableRouter, with the frontend's and the store master's stand-ins.
 */
public class PartitionTableRouterTest {
    /**
     * Names the row cells in order, so ds is at index 1 and k at index 2 for both parents.
     */
    private static final List<String> COLUMNS = Arrays.asList("id", "ds", "k");

    @BeforeClass
    public static void setUp() throws Exception {
        // Dropping the parents removes their partitions too, including pr_int_7 made by an earlier
        // run.
        sql("drop table if exists pr_text, pr_int cascade");
        sql("create table pr_text (id int, ds text, k int) partition by list (ds)");
        sql("create table pr_text_a partition of pr_text for values in ('a')");
        sql("create table pr_text_b partition of pr_text for values in ('b')");
        sql("create table pr_int (id int, ds text, k int) partition by list (k)");
        sql("create table pr_int_5 partition of pr_int for values in (5)");
    }

    private static PartitionTableRouter router(String parent, Configuration conf, List<String> columnNames) throws Exception {
        // SmProxyServiceStub returns a Table carrying exactly the name passed in, so qualified and
        // unqualified names both reach the router as given.
        Table table = new GetTableSchemaRequest(new SmProxyServiceStub(), parent).handle();
        return new PartitionTableRouter(table, conf, columnNames);
    }

    private static String route(PartitionTableRouter router, Object ds, Object k) throws Exception {
        // Builds the row in COLUMNS order with id fixed at 1.
        return router.getDestTable(Arrays.asList(new Cell(1), new Cell(ds), new Cell(k))).getTableName();
    }

    @Test
    public void routesRowsToTheirPartitions() throws Exception {
        PartitionTableRouter router = router("public.pr_text", conf("postgres", 5432), COLUMNS);
        assertEquals("public.pr_text_a", route(router, "a", 1));
        assertEquals("public.pr_text_b", route(router, "b", 1));
        // pr_int is partitioned by k, so the ds value a plays no part; k of 5 selects pr_int_5.
        assertEquals("public.pr_int_5", route(router("pr_int", conf("postgres", 5432), COLUMNS), "a", 5));
    }

    @Test
    public void createsMissingPartitionWhenEnabled() throws Exception {
        Configuration conf = conf("postgres", 5432);
        conf.setString("holo.create_missing_partition_table", "true");
        // No child holds 7, so the route succeeds only because the flag lets the router create
        // pr_int_7.
        assertEquals("public.pr_int_7", route(router("pr_int", conf, COLUMNS), "a", 7));
    }

    @Test
    public void failsWithoutPartitionOrPartitionColumn() throws Exception {
        try {
            // Without the create flag an unknown value fails, and the message names the value.
            route(router("pr_text", conf("postgres", 5432), COLUMNS), "zz", 1);
            fail();
        } catch (PartitionTableNotExsitException e) {
            assertTrue(e.getMessage().contains("zz"));
        }
        try {
            // The column list has no ds, so the router cannot locate pr_text's partition column.
            route(router("pr_text", conf("postgres", 5432), Arrays.asList("id", "other", "k")), "a", 1);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Could not find partition column"));
        }
    }
}
