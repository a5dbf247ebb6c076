-- Stand-in for the frontend's own catalog objects, loaded into PostgreSQL, which takes the
-- frontend's place. PostgreSQL refuses hg_internal_meta_version, so the client reads the
-- version-0 names below. Whoever sets up a table fills its rows.
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS hologres;

-- one row a property of a table: table_id and table_group
CREATE TABLE IF NOT EXISTS hologres.holo_table_properties (
    table_namespace text NOT NULL,
    table_name text NOT NULL,
    property_key text NOT NULL,
    property_value text
);

-- one row a property of a table group: shard_count
CREATE TABLE IF NOT EXISTS hologres.holo_table_group_properties_v1 (
    tablegroup_name text NOT NULL,
    property_key text NOT NULL,
    property_value text
);

-- the store master address (host_port_part_part_part, then an optional '#'-separated vip map)
-- and rpc version that the ACL check hands out; one row
CREATE TABLE IF NOT EXISTS hologres.store_master_settings (
    master_url text NOT NULL,
    rpc_version int NOT NULL
);

GRANT USAGE ON SCHEMA hologres TO PUBLIC;
GRANT SELECT ON ALL TABLES IN SCHEMA hologres TO PUBLIC;

-- checks the session user's privilege on the table and hands out a fresh token
CREATE OR REPLACE FUNCTION public.holo_acl_check(table_name text, permission text)
RETURNS TABLE (check_passed boolean, master_url text, token text, rpc_version int)
LANGUAGE sql AS $$
    SELECT has_table_privilege(session_user, table_name, permission), s.master_url,
           gen_random_uuid()::text, s.rpc_version
    FROM hologres.store_master_settings s
    LIMIT 1;
$$;
