#!/usr/bin/env bash
# Starts the stand-in server and the app (MyApplication + MainActivity) under Robolectric, its host
# here; prints what the main screen shows for SECONDS (default 30) and saves target/main-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
pid=$(scripts/stub-server.sh)
trap '[ -z "$pid" ] || kill "$pid"' EXIT
mvn -B -q test -Dtest=RunApp -Drun.seconds="${1:-30}" -Dsurefire.failIfNoSpecifiedTests=false
