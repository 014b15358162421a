#!/bin/bash
# Stand-in for the vendor's PostgreSQL server: stops the cluster start.sh runs.
data=${MONIKA_PG_DIR:-/tmp/monika-pg}/data
pg_ctl=/usr/lib/postgresql/15/bin/pg_ctl
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
as_pg "$pg_ctl" status -D "$data" >/dev/null 2>&1 || exit 0
as_pg "$pg_ctl" stop -w -s -m fast -D "$data"
