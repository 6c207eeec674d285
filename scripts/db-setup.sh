#!/usr/bin/env bash
# Makes the database of src/main/resources/global_config.xml ready: installs PostgreSQL where it
# is missing, starts it where it is down, and creates the role, the database and the schema when
# they are missing. Run as root from anywhere.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! compgen -G "/usr/lib/postgresql/*/bin/postgres" >/dev/null || ! command -v pg_lsclusters >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters --no-header)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r version cluster port status _ < <(pg_lsclusters --no-header | head -1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

pgsql() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(pgsql "select 1 from pg_roles where rolname = 'sba'")" = 1 ] || pgsql "create role sba login password 'sba'"
[ "$(pgsql "select 1 from pg_database where datname = 'sba'")" = 1 ] || pgsql "create database sba owner sba"
PGPASSWORD=sba psql -q -h localhost -p "$port" -U sba -d sba -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
echo "database sba ready on port $port"
