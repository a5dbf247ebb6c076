/*
 * Opens a fresh JDBC connection to the frontend for every query and reads catalog and property
 * tables to get a table's storage access token, table id, table group, shard count and list
 * partitions, and can create a missing list partition. Every query goes through executeSql, which
 * retries with a random sleep and passes the open result set to a SqlResultParser lambda that
 * turns rows into the return value. The first call of getFrontendAccessToken, getTableMeta or
 * getShardSize runs initializeIfNeeded, which stores the server's meta version in static state
 * shared by all instances. That version then picks which function or property tables the later SQL
 * names. Table names are split into a lowercased schema and table by getSchemaAndTableName and
 * escaped before being put into SQL text.
 */
package com.alibaba.blink.store.client.util;

import com.alibaba.blink.store.core.ActorLocation;
import com.alibaba.blink.store.core.ServerName;
import com.alibaba.blink.store.core.common.Pair;
import com.alibaba.blink.store.core.configuration.Configuration;
import com.alibaba.blink.store.core.util.ExceptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrontendClient {
    private static Logger LOG = LoggerFactory.getLogger(FrontendClient.class);
    /**
     * Static, so once any instance finishes initializeIfNeeded, no instance in the JVM queries the
     * meta version again.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Shared by all instances; stays 0 when the server does not know the parameter, which selects
     * the older function and table names (thresholds 8 and 9 below).
     */
    private static AtomicInteger metaVersion = new AtomicInteger(0);
    private String feAddr;
    private String userName;
    private String password;
    private String database;
    private int sqlRetryTimes;
    private int sqlRetryInterval;

    static {
        try {
            // Registers the PostgreSQL JDBC driver with DriverManager; a missing driver is only
            // printed, so the failure shows up later when getConnection finds no suitable driver.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the address as host:port, and that exact string is also the key looked up in the
     * proxy vip map of parseFrontendAccessToken. The defaults give 100 attempts with sleeps below
     * 1000 ms.
     */
    public static FrontendClient newFrontendClient(Configuration conf) {
        String holoFrontendIp = conf.getString("holo.frontend.host", "0.0.0.0");
        int holoFrontendPort = conf.getInteger("holo.frontend.server.port", 65432);
        String feAddr = holoFrontendIp + ":" + holoFrontendPort;
        String userName = conf.getString("holo.frontend.username", "postgres");
        String password = conf.getString("holo.frontend.password", "postgres");
        String db = conf.getString("holo.frontend.database", "postgres");
        int retryTimes = conf.getInteger("holo.sql.retry_times", 100);
        int retryInterval = conf.getInteger("holo.sql.retry_interval", 1000);
        return new FrontendClient(feAddr, userName, password, db, retryTimes, retryInterval);
    }

    public FrontendClient(String feAddr, String userName, String password, String database) {
        // Defaults to 100 attempts and a sleep interval of 600000 ms, so one failed attempt can
        // pause for up to ten minutes.
        this(feAddr, userName, password, database, 100, 600000);
    }

    public FrontendClient(String feAddr, String userName, String password, String database, int retryTime, int retryInterval) {
        this.feAddr = feAddr;
        this.userName = userName;
        this.password = password;
        this.database = database;
        this.sqlRetryTimes = retryTime;
        this.sqlRetryInterval = retryInterval;
    }

    /**
     * Loops until the shared flag is set, making one single-attempt executeSql call per pass; each
     * failed call already sleeps inside executeSql, so passes are spaced out. With sqlRetryTimes
     * 100 the 101st failure throws. The retry-limit check comes first, so on that last pass even
     * an unknown-parameter or non-retryable error ends as a RuntimeException.
     */
    private void initializeIfNeeded() throws SQLException {
        String sql = "show hg_internal_meta_version;";
        int retryNum = 0;

        while (!initialized.get()) {
            retryNum ++;
            try {
                executeSql(sql, res -> {
                    if (res.next()) {
                        FrontendClient.metaVersion.set(res.getInt("hg_internal_meta_version"));
                    }
                    return null;
                });
                // Set only after the query and parser succeed; a reply with no rows still marks
                // initialization done and keeps version 0.
                initialized.set(true);
            } catch (SQLException e) {
                if (retryNum > this.sqlRetryTimes) {
                    throw new RuntimeException("Failed to query Hologres's version because: " + ExceptionUtils.getStackTrace(e));
                } else if (e instanceof PSQLException && e.getMessage().contains("unrecognized configuration parameter")){
                    // the server does not know this parameter, keep the default meta version
                    initialized.set(true);
                } else if (e instanceof SqlExceptionShouldNotRetry) {
                    // Connection setup failures end initialization at once instead of using up the
                    // remaining passes.
                    throw e;
                } else {
                    // Any other failure is only logged and the loop tries again.
                    LOG.error("Execute sql " + sql + " failed: " + ExceptionUtils.getStackTrace(e));
                }
            }
        }
    }

    /**
     * Single attempt: this form passes retryTime 1.
     */
    private Object executeSql(String sql, SqlResultParser parser) throws SQLException {
        return executeSql(sql, 1, parser);
    }

    /**
     * Makes at most retryTime attempts, and at least one, and rethrows the last SQLException. The
     * parser runs while the result set is still open.
     */
    private Object executeSql(String sql, int retryTime, SqlResultParser parser) throws SQLException {
        int retried = 0;
        SQLException lastException = null;
        // Math.max makes a retryTime of 0 or less still run one attempt, and every pass that does
        // not return or throw sets lastException, so the final throw always has an exception.
        while (retried < Math.max(retryTime, 1)) {
            try (
                    Connection connection = DriverManager
                            .getConnection(getConnectionUrl(feAddr, database),
                                    userName, password);
                    Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(sql);
            ) {
                // Exceptions from the parser land in the catch below too, so a parser that throws
                // SQLException is retried like a failed query, while unchecked exceptions escape
                // at once.
                return parser.parse(resultSet);
            } catch (SQLException e) {
                // connection setup failures are not retried
                if (e.getMessage().contains("An error occurred while setting up the SSL connection")
                        || e.getMessage().contains("Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.")) {
                    // Wrapping in SqlExceptionShouldNotRetry skips any remaining attempts and lets
                    // initializeIfNeeded rethrow instead of looping.
                    throw new SqlExceptionShouldNotRetry(e);
                }
                lastException = e;
                try {
                    // Sleeps a random 0..interval-1 ms to spread out retries, or not at all if the
                    // interval is 0 or less. An interrupt ends the retries and stays set.
                    Thread.sleep(new Random().nextInt(Math.max(this.sqlRetryInterval, 1)));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            retried++;
        }
        // After the last attempt or an interrupt, the most recent failure is rethrown unchanged.
        throw lastException;
    }

    private static String getConnectionUrl(String feAddr, String database) {
        // preferQueryMode=simple makes the PostgreSQL driver send each statement with the simple
        // query protocol instead of server-side prepared statements; the address goes into the URL
        // as given.
        return "jdbc:postgresql://" + feAddr + "/" + database + "?preferQueryMode=simple";
    }

    // doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // wraps a name in double quotes, doubling embedded quotes, so it can be used as a SQL identifier
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Reads only the first row, and a false check_passed ends in a RuntimeException naming the
     * user. master_url is split on '_' into host, port and three unsigned longs for the
     * ActorLocation, with an optional sixth part used only for rpc_version 2.
     */
    private FrontendAccessToken parseFrontendAccessToken(ResultSet res, String table) throws SQLException {
        if (res.next()) {
            boolean passed = res.getBoolean("check_passed");
            if (!passed) {
                throw new RuntimeException("Please make sure " + this.userName + " has right access to table " + table);
            }
            String storeMasterAddr = res.getString("master_url");

            String token = res.getString("token");
            int rpcVersion = res.getInt("rpc_version");

            String[] location = storeMasterAddr.split("_");
            LOG.debug("Got StoreMaster address: " + storeMasterAddr);
            // For parts h_p_a_b_c the location is host h, port p and the numbers a, b, c; fewer
            // than five parts is rejected.
            if (location.length < 5) {
                throw new RuntimeException("Get wrong store master address " + storeMasterAddr);
            }
            ServerName serverName = new ActorLocation(location[0], Integer.valueOf(location[1]), Long.parseUnsignedLong(location[2]), Long.parseUnsignedLong(location[3]), Long.parseUnsignedLong(location[4]));

            ServerName proxyServer = null;
            // rpc_version 1 never uses a proxy, and version 2 uses one only when the sixth part is
            // present. Any other version, including 2 without a sixth part, falls to the throw
            // below.
            if (rpcVersion == 2 && location.length > 5) {
                // the sixth part holds '#'-separated pairs of frontend vip and rpc proxy vip
                String[] vipMaps = location[5].split("#");
                // For example a sixth part A#B#C#D maps A to B and C to D, while A#B#C has an odd
                // count and is rejected.
                if (vipMaps.length % 2 != 0) {
                    throw new RuntimeException("Get wrong store master address " + storeMasterAddr);
                }
                Map<String, String> feVip2ProxyVip = new HashMap<>();
                for (int i = 0; i < vipMaps.length; i += 2) {
                    feVip2ProxyVip.put(vipMaps[i], vipMaps[i + 1]);
                }
                // Matched against feAddr exactly as host:port; no match only logs an error, and
                // the token is returned without a proxy.
                if (!feVip2ProxyVip.containsKey(feAddr)) {
                    LOG.error("Vip map configuration " + storeMasterAddr + "does not contains current fe vip: " + feAddr);
                } else {
                    // The proxy value must itself be host:port; its port is parsed as an integer.
                    String[] proxyVip = feVip2ProxyVip.get(feAddr).split(":");
                    LOG.info("Using rpc proxy service: " + feVip2ProxyVip.get(feAddr));
                    proxyServer = new ServerName(proxyVip[0], Integer.valueOf(proxyVip[1]));
                }
            } else if (rpcVersion != 1) {
                throw new RuntimeException("Get wrong store master address " + storeMasterAddr);
            }

            return new FrontendAccessToken(serverName, token, rpcVersion, proxyServer);
        }
        // Reached when the check returns no row; being unchecked, it is not retried by executeSql.
        throw new RuntimeException("Failed to get access token from " + feAddr);
    }

    /**
     * Meta version 8 or higher selects the newer check function and lower versions the public one.
     * Table and permission are escaped as literals. The query gets up to sqlRetryTimes attempts,
     * and a final SQLException is rethrown wrapped in a RuntimeException.
     */
    public FrontendAccessToken getFrontendAccessToken(String table, String permission) throws SQLException {
        initializeIfNeeded();
        String function = FrontendClient.metaVersion.get() >= 8 ? "hologres.hg_internal_acl_check" : "public.holo_acl_check";
        String sql = String.format("SELECT * FROM %s('%s', '%s');",
                function, escapeLiteral(table), escapeLiteral(permission));

        try {
            return (FrontendAccessToken) executeSql(sql, this.sqlRetryTimes, res -> parseFrontendAccessToken(res, table));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For example "Sales.Orders" gives ("sales", "orders"), "orders" gives ("public", "orders"),
     * and "a.b.c" is rejected. Both parts are lowercased, so mixed-case names are looked up in
     * lower case.
     */
    private static Pair<String, String> getSchemaAndTableName(String name) {
        String[] schemaAndTable = name.split("\\.");
        if (schemaAndTable.length > 2) {
            throw new RuntimeException("Table name is in wrong format.");
        }
        String schemaName = schemaAndTable.length == 2 ? schemaAndTable[0] : "public";
        String tableName = schemaAndTable.length == 2 ? schemaAndTable[1] : name;
        return new Pair<>(schemaName.toLowerCase(), tableName.toLowerCase());
    }

    /**
     * Version 9 or higher reads the newer properties table. The parser needs both a table_id row
     * and a table_group row.
     */
    public TableMeta getTableMeta(String table) throws SQLException {
        initializeIfNeeded();
        String tableName = FrontendClient.metaVersion.get() >= 9 ? "hologres.hg_table_properties" : "hologres.holo_table_properties";
        Pair<String, String> schemaAndTable = getSchemaAndTableName(table);
        String sql = String.format("select property_key, property_value from %s where table_namespace = '%s' and table_name='%s';", tableName,
                escapeLiteral(schemaAndTable.getLeft()), escapeLiteral(schemaAndTable.getRight()));
        try {
            return (TableMeta) executeSql(sql, this.sqlRetryTimes, rs -> {
                Integer tableId = null;
                String tgName = null;
                // Counts matched keys to tell both present, only one present and neither apart.
                int found = 0;
                while (rs.next()) {
                    if (rs.getString("property_key").equals("table_id")) {
                        // Parsed as unsigned, so a value above Integer.MAX_VALUE is kept as a
                        // negative int with the same bits.
                        tableId = Integer.parseUnsignedInt(rs.getString("property_value"));
                        found ++;
                    } else if (rs.getString("property_key").equals("table_group")) {
                        tgName = rs.getString("property_value");
                        found ++;
                    }
                }
                if (found == 2) {
                    return new TableMeta(tableId, tgName);
                } else if (found == 1) {
                    // Unchecked, so a table with only one of the two properties fails at once
                    // without retries.
                    throw new RuntimeException("Table " + table + "'s table_id and table_group property does not coexist");
                } else {
                    // Checked, so a table that does not exist yet is queried again until the
                    // attempts run out, then wrapped in a RuntimeException by the catch below.
                    throw new SQLException("Failed to query table meta for table " + table + ", please make sure table exist.");
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the partition key column by joining pg_partitioned_table, pg_class and
     * information_schema.columns on the column's ordinal position, filtered to the given schema
     * and table. It takes the first row, so with several key columns the one returned depends on
     * row order. It skips initializeIfNeeded; the query names no version-dependent table.
     */
    public String getPartitionColName(String table) throws SQLException {
        Pair<String, String> schemaAndTable = getSchemaAndTableName(table);
        String sql = String.format("select\n" +
                "    par.relnamespace::regnamespace::text as schema,\n" +
                "    par.relname as table_name,\n" +
                "    partnatts as num_columns,\n" +
                "    column_index,\n" +
                "    col.column_name\n" +
                "from\n" +
                "    (select\n" +
                "         partrelid,\n" +
                "         partnatts,\n" +
                "         case partstrat\n" +
                "              when 'l' then 'list'\n" +
                "              when 'r' then 'range' end as partition_strategy,\n" +
                "         unnest(partattrs) column_index\n" +
                "     from\n" +
                "         pg_partitioned_table) pt\n" +
                "join\n" +
                "    pg_class par\n" +
                "on\n" +
                "    par.oid = pt.partrelid\n" +
                "join\n" +
                "    information_schema.columns col\n" +
                "on\n" +
                "    col.table_schema = par.relnamespace::regnamespace::text\n" +
                "    and col.table_name = par.relname\n" +
                "    and ordinal_position = pt.column_index where table_schema='%s' and table_name='%s';",
                escapeLiteral(schemaAndTable.getLeft()), escapeLiteral(schemaAndTable.getRight()));

        return (String) executeSql(sql, this.sqlRetryTimes, rs -> {
            String columnName = null;
            if (rs.next()) {
                columnName = rs.getString("column_name");
            }
            if (columnName == null) {
                // Unchecked, so a table that is not partitioned is reported at once without
                // retries.
                throw new IllegalArgumentException("Table " + table + " is not a partitioned table.");
            }
            return columnName;
        });
    }

    /**
     * Walks all inheritance descendants of the parent with a recursive query and compares each
     * partition bound text with two forms of the value. For value 7 these are FOR VALUES IN ('7')
     * for text keys and FOR VALUES IN (7) for integer keys.
     */
    public String getPartitionTable(String parentTable, String partitionValue) throws SQLException {
        String expectedExpression = "FOR VALUES IN ('" + partitionValue + "')";
        String expectedExpressionInt = "FOR VALUES IN (" + partitionValue + ")";
        Pair<String, String> schemaAndTable = getSchemaAndTableName(parentTable);
        String sql = String.format("" +
                "with recursive inh as (\n" +
                "   select i.inhrelid, null::text as parent\n" +
                "   from pg_catalog.pg_inherits i\n" +
                "     join pg_catalog.pg_class cl on i.inhparent = cl.oid\n" +
                "     join pg_catalog.pg_namespace nsp on cl.relnamespace = nsp.oid\n" +
                "   where nsp.nspname = '%s'\n" +
                "     and cl.relname = '%s'\n" +
                "   union all\n" +
                "   select i.inhrelid, (i.inhparent::regclass)::text\n" +
                "   from inh\n" +
                "   join pg_catalog.pg_inherits i on (inh.inhrelid = i.inhparent)\n" +
                ")\n" +
                "select c.relname as partition_name,\n" +
                "        n.nspname as partition_schema,\n" +
                "        pg_get_expr(c.relpartbound, c.oid, true) as partition_expression,\n" +
                "        pg_get_expr(p.partexprs, c.oid, true) as sub_partition,\n" +
                "        parent,\n" +
                "        case p.partstrat\n" +
                "          when 'l' then 'LIST'\n" +
                "          when 'r' then 'RANGE'\n" +
                "        end as sub_partition_strategy\n" +
                "from inh\n" +
                "   join pg_catalog.pg_class c on inh.inhrelid = c.oid\n" +
                "   join pg_catalog.pg_namespace n on c.relnamespace = n.oid\n" +
                "   left join pg_partitioned_table p on p.partrelid = c.oid\n" +
                "order by n.nspname, c.relname;\n",
                escapeLiteral(schemaAndTable.getLeft()), escapeLiteral(schemaAndTable.getRight()));

        // Uses a tenth of sqlRetryTimes but at least 10 attempts: 100 gives 10, 50 gives 10, 300
        // gives 30. A not-found result is a SQLException too, so it is retried that many times
        // before reaching the caller.
        return (String) executeSql(sql, Math.max(this.sqlRetryTimes / 10, 10), rs -> {
            String partitionTable = null;
            while (rs.next()) {
                String partitionExpression = rs.getString("partition_expression");
                // If several rows match, the last one in schema and name order wins.
                if (partitionExpression.equals(expectedExpression)) {
                    partitionTable = rs.getString("partition_name");
                } else if (partitionExpression.equals(expectedExpressionInt)) {
                    partitionTable = rs.getString("partition_name");
                }
            }
            if (partitionTable == null) {
                throw new PartitionTableNotExsitException("Could not find partition table for partition value " + partitionValue);
            }
            // Prefixes the parent's lowercased schema, not the partition_schema column.
            return schemaAndTable.getLeft() + "." + partitionTable;
        });
    }
    
    /**
     * Creates the child named parent_value with the value lowercased. For example, parent orders
     * and value ABC give "orders_abc" in the parent's schema, bound to the literal 'ABC'. IF NOT
     * EXISTS lets a repeat succeed, and any SQL failure is only logged, so the caller must look
     * the partition up again to learn whether it exists. Uses one direct connection with no retry.
     */
    public void tryCreatePartitonTable(String parentTable, String partitionValue) {
        Pair<String, String> schemaAndTable = getSchemaAndTableName(parentTable);
        String parentTableName = quoteIdentifier(schemaAndTable.getLeft()) + "." + quoteIdentifier(schemaAndTable.getRight());
        String partitionTableName = quoteIdentifier(schemaAndTable.getLeft()) + "."
                + quoteIdentifier(schemaAndTable.getRight() + "_" + String.valueOf(partitionValue).toLowerCase());
        String createSql = String.format("CREATE TABLE IF NOT EXISTS %s PARTITION of %s FOR VALUES IN('%s');\n", partitionTableName, parentTableName, escapeLiteral(partitionValue));
        try (
                Connection connection = DriverManager
                    .getConnection(getConnectionUrl(feAddr, database),
                            userName, password);
                Statement statement = connection.createStatement()) {
            statement.execute(createSql);
        } catch (SQLException e) {
            LOG.warn(String.format("Create partition table %s_%s failed because: %s", parentTable, partitionValue, ExceptionUtils.getStackTrace(e)));
        }
    }

    /**
     * Joins the table's table_group property to that group's shard_count property, choosing table
     * names by meta version 9. Runs once with no retries and returns -1 when no row matches.
     */
    public int getShardSize(String table) throws SQLException {
        initializeIfNeeded();
        Pair<String, String> schemaAndTable = getSchemaAndTableName(table);
        String tableProperty = FrontendClient.metaVersion.get() >= 9 ? "hologres.hg_table_properties" : "hologres.holo_table_properties";
        String tgProperty = FrontendClient.metaVersion.get() >= 9 ? "hologres.hg_table_group_properties" : "hologres.holo_table_group_properties_v1";
        String sql = String.format("select tg.property_value from (select * from %s where table_namespace='%s' and table_name = '%s' and property_key = 'table_group') as a join %s as tg on a.property_value = tg.tablegroup_name where tg.property_key='shard_count';", tableProperty, escapeLiteral(schemaAndTable.getLeft()), escapeLiteral(schemaAndTable.getRight()), tgProperty);
        return (Integer) executeSql(sql, rs -> {
            if (rs.next()) {
                return rs.getInt("property_value");
            }
            return -1;
        });
    }

    /**
     * Turns an open ResultSet into the calling method's result; a SQLException it throws is
     * treated by executeSql like a failed query and retried.
     */
    private interface SqlResultParser {
        Object parse(ResultSet resultSet) throws SQLException;
    }

    public enum Orientation {
        COLUMN,
        ROW,
    }

    /**
     * Holds the table id and table group that getTableMeta reads.
     */
    public static class TableMeta {
        private final Integer tableId;
        private final String tgName;
        private Orientation orientation;

        TableMeta(Integer tableId, String tgName) {
            this.tableId = tableId;
            this.tgName = tgName;
        }

        public int getTableId() {
            return tableId;
        }

        public String getTgName() {
            return tgName;
        }

        @Override
        public String toString() {
            return String.format("table_id: %s, table_group: %s", tableId, tgName);
        }
    }
}
