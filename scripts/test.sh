#!/usr/bin/env bash
# Builds the app and runs its tests against the stand-in server in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
pid=$(scripts/stub-server.sh)
trap '[ -z "$pid" ] || kill "$pid"' EXIT
mvn -B test "$@"
