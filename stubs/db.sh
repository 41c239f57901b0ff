#!/usr/bin/env bash
# Stand-in for the modem server: starts its MariaDB on this machine (own data folder, port and
# socket), creates the database and its user, and loads schema.sql and seed.sql on first start.
#   stubs/db.sh          start if not running (loads schema and seed on first start)
#   stubs/db.sh reset    start if not running, then reload schema and seed
#   stubs/db.sh stop     stop it
# STANDIN_DB_DIR (default stubs/.data) and STANDIN_DB_PORT (default 3307) override folder and port.
set -euo pipefail
# Debian puts mariadbd in /usr/sbin, which a non-root user's PATH lacks
export PATH="$PATH:/usr/sbin"

HERE="$(cd "$(dirname "$0")" && pwd)"
DATA="${STANDIN_DB_DIR:-$HERE/.data}"
PORT="${STANDIN_DB_PORT:-3307}"
SOCK="$DATA/mysqld.sock"
DB=standin DBUSER=standin DBPASS=standin
OSUSER="$(id -un)"

client() { mariadb --protocol=socket --socket="$SOCK" -u"$OSUSER" "$@"; }
running() { mariadb-admin --protocol=socket --socket="$SOCK" -u"$OSUSER" ping >/dev/null 2>&1; }

load() {
    client -e "CREATE DATABASE IF NOT EXISTS $DB CHARACTER SET utf8mb4;
        CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
        CREATE USER IF NOT EXISTS '$DBUSER'@'%' IDENTIFIED BY '$DBPASS';
        GRANT ALL ON $DB.* TO '$DBUSER'@'localhost';
        GRANT ALL ON $DB.* TO '$DBUSER'@'%';"
    client "$DB" < "$HERE/db/schema.sql"
    client "$DB" < "$HERE/db/seed.sql"
    echo "db.sh: schema and seed loaded into $DB"
}

if [ "${1:-}" = stop ]; then
    running && mariadb-admin --protocol=socket --socket="$SOCK" -u"$OSUSER" shutdown && echo "db.sh: stopped"
    exit 0
fi

first=false
if ! running; then
    mkdir -p "$DATA"
    if [ ! -d "$DATA/mysql" ]; then
        mariadb-install-db --no-defaults --user="$OSUSER" --datadir="$DATA" --auth-root-authentication-method=socket >"$DATA/install.log" 2>&1
        first=true
    fi
    nohup mariadbd --no-defaults --user="$OSUSER" --datadir="$DATA" --socket="$SOCK" --port="$PORT" \
        --bind-address=localhost --pid-file="$DATA/mysqld.pid" --log-error="$DATA/error.log" >/dev/null 2>&1 &
    for _ in $(seq 1 60); do
        running && break
        sleep 0.5
    done
    running || { echo "db.sh: MariaDB did not start, see $DATA/error.log" >&2; exit 1; }
    echo "db.sh: MariaDB running on port $PORT, socket $SOCK"
fi

if $first || [ "${1:-}" = reset ]; then
    load
fi
