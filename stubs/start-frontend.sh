#!/bin/bash
# Starts PostgreSQL on 127.0.0.1:5432 as the stand-in for the frontend, installing it from
# Debian's packages where it is missing, and loads the frontend's catalog stand-in (frontend.sql).
set -e
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/5432) 2>/dev/null; then
    if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
    fi
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start || true
    for i in $(seq 30); do
        (exec 3<>/dev/tcp/127.0.0.1/5432) 2>/dev/null && break
        sleep 1
    done
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "ALTER USER postgres PASSWORD 'postgres'"
PGPASSWORD=postgres psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -d postgres -f frontend.sql
