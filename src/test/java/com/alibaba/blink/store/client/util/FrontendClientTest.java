package com.alibaba.blink.store.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.blink.store.core.configuration.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each FrontendClient job against PostgreSQL standing in for the frontend
 * (stubs/start-frontend.sh).
 */
public class FrontendClientTest {

    /**
     * The password equals the user name, which matches how setUp creates fc_nopriv; two retries at
     * interval 10 keep the failing tests short.
     */
    static Configuration conf(String user, int port) {
        Configuration conf = new Configuration();
        conf.setString("holo.frontend.host", "127.0.0.1");
        conf.setString("holo.frontend.server.port", String.valueOf(port));
        conf.setString("holo.frontend.username", user);
        conf.setString("holo.frontend.password", user);
        conf.setString("holo.sql.retry_times", "2");
        conf.setString("holo.sql.retry_interval", "10");
        return conf;
    }

    static FrontendClient client() {
        return FrontendClient.newFrontendClient(conf("postgres", 5432));
    }

    // runs one statement as postgres, values bound as parameters
    static void sql(String sql, Object... values) throws SQLException {
        // Opens a new connection for each statement; try-with-resources closes the statement and
        // connection even when execute throws.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so values[0] binds to the first
                // placeholder.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    static void setStoreMaster(String masterUrl, int rpcVersion) throws SQLException {
        // Clearing the table first leaves exactly one store master row, so the client reads the
        // one just inserted.
        sql("delete from hologres.store_master_settings");
        sql("insert into hologres.store_master_settings values (?, ?)", masterUrl, rpcVersion);
    }

    @BeforeClass
    public static void setUp() throws SQLException {
        // Dropping the parents with cascade also removes partitions and children made by earlier
        // runs, such as fc_text_b.
        sql("drop table if exists fc_acl, fc_plain, fc_text, fc_int cascade");
        sql("create table fc_acl (id int)");
        sql("create table fc_plain (id int)");
        sql("create table fc_text (id int, ds text) partition by list (ds)");
        sql("create table fc_text_a partition of fc_text for values in ('a')");
        sql("create table fc_int (id int, k int) partition by list (k)");
        sql("create table fc_int_5 partition of fc_int for values in (5)");
        sql("drop role if exists fc_nopriv");
        sql("create role fc_nopriv login password 'fc_nopriv'");
        // In the Java literal "fc\\_%" the doubled backslash reaches SQL as fc\_%, where it
        // escapes the underscore, so only names starting with the literal text fc_ are deleted.
        sql("delete from hologres.holo_table_properties where table_name like 'fc\\_%'");
        sql("delete from hologres.holo_table_group_properties_v1 where tablegroup_name = 'fc_tg'");
        // fc_meta has both table_id and table_group; fc_half lacks table_group, which getTableMeta
        // must reject; fc_noshard names a group with no shard_count row.
        for (String[] row : new String[][] {{"fc_meta", "table_id", "42"}, {"fc_meta", "table_group", "fc_tg"},
                {"fc_half", "table_id", "7"}, {"fc_noshard", "table_group", "fc_none"}}) {
            sql("insert into hologres.holo_table_properties values ('public', ?, ?, ?)", row[0], row[1], row[2]);
        }
        // Gives fc_meta's group fc_tg a shard count of 8, which shardSize expects back.
        sql("insert into hologres.holo_table_group_properties_v1 values ('fc_tg', 'shard_count', '8')");
    }

    @Test
    public void accessToken() throws SQLException {
        // The last part exceeds Long.MAX_VALUE, so the string round-trips only because
        // ActorLocation prints its parts unsigned.
        setStoreMaster("127.0.0.1_7000_1_2_18446744073709551615", 1);
        FrontendAccessToken token = client().getFrontendAccessToken("public.fc_acl", "SELECT");
        assertEquals("127.0.0.1_7000_1_2_18446744073709551615", token.getStoreMasterLocation().toString());
        assertEquals(1, token.getRpcVersion());
        assertTrue(token.getToken().length() > 0);
        // With rpc version 1 the address carries no proxy part, so the token's proxy server is
        // null.
        assertNull(token.getProxyServer());

        setStoreMaster("127.0.0.1_7000_1_2_3_127.0.0.1:1#127.0.0.1:2#127.0.0.1:5432#127.0.0.1:7001", 2);
        token = client().getFrontendAccessToken("fc_acl", "INSERT");
        assertEquals("127.0.0.1", token.getProxyServer().getHost());
        assertEquals(7001, token.getProxyServer().getPort());
    }

    @Test
    public void accessTokenErrors() throws SQLException {
        setStoreMaster("127.0.0.1_7000_1_2_3", 1);
        try {
            // fc_nopriv can log in but was granted nothing on fc_acl, so the ACL check fails.
            FrontendClient.newFrontendClient(conf("fc_nopriv", 5432)).getFrontendAccessToken("fc_acl", "SELECT");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Please make sure fc_nopriv has right access to table fc_acl", e.getMessage());
        }
        // a vip map whose entries do not pair up
        setStoreMaster("127.0.0.1_7000_1_2_3_127.0.0.1:5432", 2);
        try {
            client().getFrontendAccessToken("fc_acl", "SELECT");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Get wrong store master address"));
        }
    }

    @Test
    public void tableMeta() throws SQLException {
        FrontendClient.TableMeta meta = client().getTableMeta("public.fc_meta");
        assertEquals(42, meta.getTableId());
        assertEquals("fc_tg", meta.getTgName());
        try {
            client().getTableMeta("fc_half");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("does not coexist"));
        }
        try {
            client().getTableMeta("fc_missing");
            fail();
        } catch (RuntimeException e) {
            // The missing-table error arrives wrapped; the cause carries the message.
            assertTrue(e.getCause().getMessage().contains("please make sure table exist"));
        }
    }

    @Test
    public void shardSize() throws SQLException {
        assertEquals(8, client().getShardSize("fc_meta"));
        // fc_noshard's group has no shard_count row, so the expected result is -1 rather than an
        // exception.
        assertEquals(-1, client().getShardSize("fc_noshard"));
    }

    @Test
    public void partitionColName() throws SQLException {
        assertEquals("ds", client().getPartitionColName("public.fc_text"));
        try {
            client().getPartitionColName("fc_plain");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("is not a partitioned table"));
        }
    }

    @Test
    public void partitionTable() throws SQLException {
        assertEquals("public.fc_text_a", client().getPartitionTable("fc_text", "a"));
        // The partition value is passed as a string even for an int column; unqualified names come
        // back qualified with public.
        assertEquals("public.fc_int_5", client().getPartitionTable("public.fc_int", "5"));
    }

    @Test(expected = PartitionTableNotExsitException.class)
    public void partitionTableMissing() throws SQLException {
        // retried with no wait in between
        Configuration conf = conf("postgres", 5432);
        conf.setString("holo.sql.retry_interval", "0");
        FrontendClient.newFrontendClient(conf).getPartitionTable("fc_int", "6");
    }

    @Test
    public void createPartitionTable() throws SQLException {
        // The second call with the same value must not fail even though the child table already
        // exists.
        client().tryCreatePartitonTable("fc_text", "B");
        client().tryCreatePartitonTable("fc_text", "B");
        // The value B yields the lower-case child name fc_text_b.
        assertEquals("public.fc_text_b", client().getPartitionTable("fc_text", "B"));
    }

    @Test(expected = SqlExceptionShouldNotRetry.class, timeout = 5000)
    public void unreachableFrontendFailsAtOnce() throws SQLException {
        // Port 1 is where no frontend is expected; with 100 retries at interval 1000 the 5000 ms
        // timeout fails the test unless the first connection failure ends the call as
        // SqlExceptionShouldNotRetry.
        Configuration conf = conf("postgres", 1);
        conf.setString("holo.sql.retry_times", "100");
        conf.setString("holo.sql.retry_interval", "1000");
        FrontendClient.newFrontendClient(conf).getPartitionColName("fc_text");
    }
}
