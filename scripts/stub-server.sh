#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.js) in the background unless one already answers on
# the port, installing its npm packages first; prints the pid it started (nothing if it reused one).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
if curl -s -o /dev/null "http://localhost:$PORT/"; then exit 0; fi
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund >&2)
mkdir -p target
node stubs/server.js "$PORT" > target/stub-server.log 2>&1 &
pid=$!
for _ in $(seq 50); do
  curl -s -o /dev/null "http://localhost:$PORT/" && break
  sleep 0.2
done
echo "$pid"
