#!/usr/bin/env bash
# Builds and runs the tests: installs aapt when missing, starts the server stand-in, runs maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/deps.sh
bash tools/server.sh start
trap 'bash tools/server.sh stop' EXIT
mvn -B -ntp test "$@"
