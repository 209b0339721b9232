#!/bin/bash
# Starts the backend on this machine: PostgreSQL 15 (a cluster of the project's own in server/pgdata,
# run as user postgres) and the Parse Server of server/config.json on 127.0.0.1:1337.
set -e
cd "$(dirname "$0")"
PG=/usr/lib/postgresql/15/bin
DATA="$PWD/pgdata"
# The postgres user must reach the project's folder; where a parent folder shuts it out, /tmp holds the cluster.
su postgres -c "test -x '$PWD'" 2>/dev/null || DATA=/tmp/renrolix-chat-pgdata
if [ ! -f "$DATA/PG_VERSION" ]; then
  mkdir -p "$DATA" && chown postgres "$DATA"
  su postgres -c "$PG/initdb -D '$DATA' -U postgres --auth=trust" > /dev/null
fi
if ! su postgres -c "$PG/pg_ctl -D '$DATA' status" > /dev/null; then
  su postgres -c "$PG/pg_ctl -D '$DATA' -l '$DATA/log' -o '-p 5439 -k /tmp -h 127.0.0.1' -w start"
fi
su postgres -c "$PG/psql -h 127.0.0.1 -p 5439 -tc \"SELECT 1 FROM pg_database WHERE datname='chat'\"" | grep -q 1 \
  || su postgres -c "$PG/createdb -h 127.0.0.1 -p 5439 chat"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if ! curl -s http://127.0.0.1:1337/parse/health | grep -q ok; then
  nohup npx parse-server config.json > parse.log 2>&1 &
  for i in $(seq 1 60); do
    curl -s http://127.0.0.1:1337/parse/health | grep -q ok && break
    sleep 1
  done
fi
curl -s http://127.0.0.1:1337/parse/health | grep -q ok || { tail -30 parse.log; exit 1; }
echo "Parse Server is up on http://127.0.0.1:1337/parse"
