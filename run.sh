#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) on a free port of 127.0.0.1, points the app at it, then
#   bash run.sh [-Dsteps=...]   starts the app (src/test/java/.../Launcher.java) and saves screenshots
#   bash run.sh test            builds everything and runs all tests
# The server is stopped when this script ends.
set -eu
cd "$(dirname "$0")"
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund)
log=$(mktemp)
PORT=0 node stubs/server/server.js > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
for i in $(seq 100); do grep -q 'listening on' "$log" && break; sleep 0.1; done
url=$(grep -o 'http://127\.0\.0\.1:[0-9]*/' "$log" | head -n 1)
if [ "${1:-}" = test ]; then
    shift
    mvn -B verify -Drovio.server="$url" "$@"
else
    mvn -B -q verify -Drovio.server="$url" -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false "$@"
fi
