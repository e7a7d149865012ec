#!/bin/bash
# Database setup: PostgreSQL running, the role scheduser with its grants, and the scheduler tables.
set -e
cd "$(dirname "$0")"
pg_isready -h 127.0.0.1 -q || pg_ctlcluster --skip-systemctl-redirect $(ls /etc/postgresql) main start
until pg_isready -h 127.0.0.1 -q; do sleep 1; done
psql -h 127.0.0.1 -U postgres -d test -v ON_ERROR_STOP=1 -q <<'SQL'
select 'create role scheduser login' where not exists (select 1 from pg_roles where rolname = 'scheduser')\gexec
grant all on schema public to scheduser;
SQL
psql -h 127.0.0.1 -U scheduser -d test -v ON_ERROR_STOP=1 -q -f src/main/resources/schema.sql
