#!/usr/bin/env bash
# The stand-in backend for the app: starts and stops parse-server (index.js) on a private
# PostgreSQL 15 cluster that lives in this checkout (.data/) and listens on its UNIX socket only,
# so that checkouts, and runs in separate network namespaces, never collide.
#
#   backend.sh start          start the cluster and parse-server, then load the seed and config
#   backend.sh stop           stop only the processes that this checkout's start started
#   backend.sh run CMD ARG..  start, run CMD, stop; exit with CMD's status
#
# Needs Debian's postgresql (15) and postgresql-15-postgis-3, and `npm ci` run in this folder.
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
DATA=$HERE/.data
PGBIN=/usr/lib/postgresql/15/bin
NODE_PID=$DATA/parse-server.pid
NODE_LOG=$DATA/parse-server.log
mkdir -p "$DATA"

# As root, the cluster is run by user postgres (initdb and postgres refuse root).
as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

# The cluster lives in .data/pg. Only when user postgres cannot reach that folder, or its socket
# path would pass the length a UNIX socket allows, does it move to a folder in /tmp named after
# this checkout.
pg_base() {
    local base=$DATA/pg
    if [ ${#base} -gt 80 ] || { [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$DATA"; }; then
        base=/tmp/elletia-pg-$(printf '%s' "$HERE" | sha1sum | cut -c1-12)
    fi
    echo "$base"
}
PGBASE=$(pg_base)
PGDATA=$PGBASE/data
PGSOCK=$PGBASE/run

psql_pg() { "$PGBIN/psql" -X -q -h "$PGSOCK" -U postgres "$@"; }

node_running() {
    [ -f "$NODE_PID" ] && kill -0 "$(cat "$NODE_PID")" 2>/dev/null &&
        tr '\0' ' ' <"/proc/$(cat "$NODE_PID")/cmdline" | grep -qF "$HERE/index.js"
}

start_pg() {
    mkdir -p "$PGBASE"
    if [ ! -f "$PGDATA/PG_VERSION" ]; then
        rm -rf "$PGDATA"
        mkdir -p "$PGDATA" "$PGSOCK"
        [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGBASE" "$PGDATA" "$PGSOCK"
        chmod 700 "$PGDATA"
        as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >"$PGBASE/initdb.log"
    fi
    if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
        as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGBASE/postgres.log" -w -t 60 \
            -o "-c listen_addresses='' -c unix_socket_directories='$PGSOCK' -c synchronous_commit=off" start >/dev/null
    fi
    if [ -z "$(psql_pg -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'elletia'")" ]; then
        psql_pg -d postgres -c 'CREATE DATABASE elletia'
    fi
    psql_pg -d elletia -c 'SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis'
}

start() {
    [ -x "$PGBIN/initdb" ] || { echo "backend: apt-get install postgresql postgresql-15-postgis-3" >&2; return 1; }
    [ -d "$HERE/node_modules/parse-server" ] || { echo "backend: run npm ci in $HERE" >&2; return 1; }
    start_pg
    if ! node_running; then
        if (exec 3<>/dev/tcp/127.0.0.1/1337) 2>/dev/null; then
            echo "backend: 127.0.0.1:1337 is taken by a process this checkout did not start" >&2
            return 1
        fi
        BACKEND_DATA_DIR=$DATA BACKEND_PG_SOCKET_DIR=$PGSOCK \
            nohup node "$HERE/index.js" >>"$NODE_LOG" 2>&1 </dev/null &
        echo $! >"$NODE_PID"
    fi
    # Waits for /parse/health, then loads the seed and the config (both idempotent).
    if ! BACKEND_NODE_PID=$(cat "$NODE_PID") node "$HERE/seed.js"; then
        echo "backend: start failed; see $NODE_LOG" >&2
        tail -n 20 "$NODE_LOG" >&2
        return 1
    fi
}

stop() {
    if [ -f "$NODE_PID" ]; then
        if node_running; then
            local pid; pid=$(cat "$NODE_PID")
            kill "$pid"
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
            kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        fi
        rm -f "$NODE_PID"
    fi
    # pg_ctl stops the postmaster whose pid this cluster's own postmaster.pid holds.
    if [ -f "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
        as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w -t 60 stop >/dev/null
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run)
        shift
        [ $# -gt 0 ] || { echo "usage: $0 run COMMAND [ARG...]" >&2; exit 2; }
        trap stop EXIT
        trap 'exit 130' INT TERM
        start
        set +e; "$@"; status=$?; set -e
        exit $status
        ;;
    *) echo "usage: $0 start | stop | run COMMAND [ARG...]" >&2; exit 2 ;;
esac
