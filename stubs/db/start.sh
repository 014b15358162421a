#!/bin/bash
# Stand-in for the vendor's PostgreSQL server: creates and starts a local PostgreSQL 15 cluster and reloads monika2x from the SQL files here.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
bin=/usr/lib/postgresql/15/bin
pgdir=${MONIKA_PG_DIR:-/tmp/monika-pg}
port=${MONIKA_PG_PORT:-55432}
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
sql() { as_pg "$bin/psql" -X -q -v ON_ERROR_STOP=1 -h "$pgdir" -p "$port" -U postgres "$@"; }
[ -x "$bin/initdb" ] || { echo "PostgreSQL 15 is missing: apt-get install -y postgresql" >&2; exit 1; }
mkdir -p "$pgdir"
chmod 700 "$pgdir"
[ "$(id -u)" != 0 ] || chown postgres: "$pgdir"
if [ ! -f "$pgdir/data/PG_VERSION" ]; then
  as_pg "$bin/initdb" -D "$pgdir/data" -U postgres -E UTF8 --locale=C --auth-local=trust --auth-host=scram-sha-256 >"$pgdir/initdb.log" 2>&1 || { cat "$pgdir/initdb.log" >&2; exit 1; }
fi
if ! as_pg "$bin/pg_ctl" status -D "$pgdir/data" >/dev/null 2>&1; then
  as_pg "$bin/pg_ctl" start -w -s -D "$pgdir/data" -l "$pgdir/log" -o "-p $port -k $pgdir -c listen_addresses=127.0.0.1" || { tail -n 20 "$pgdir/log" >&2; exit 1; }
fi
export PGOPTIONS='-c client_min_messages=warning'
sql -d postgres <<'SQL'
ALTER ROLE postgres PASSWORD 'postgres';
DROP DATABASE IF EXISTS monika2x_seed WITH (FORCE);
DROP DATABASE IF EXISTS monika2x WITH (FORCE);
SELECT format('DROP ROLE %I', r.rolname) FROM pg_roles r, pg_roles g WHERE g.rolname = 'monika_app' AND NOT r.rolsuper AND pg_has_role(r.oid, g.oid, 'MEMBER') ORDER BY r.oid = g.oid \gexec
CREATE DATABASE monika2x;
SQL
schemas=
for f in "$dir"/[0-9]*.sql; do
  case $f in
  *tenant*)
    [ -n "$schemas" ] || schemas=$(sql -d monika2x -At -c 'SELECT schema_name FROM common.tenant ORDER BY 1')
    for s in $schemas; do sql -d monika2x -v schema="$s" <"$f"; done ;;
  *) sql -d monika2x <"$f" ;;
  esac
done
