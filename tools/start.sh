#!/usr/bin/env bash
# Starts the app: MainActivity in the Robolectric host against the server stand-in; prints what the
# screen shows and writes target/start/pantalla.png. Log in first with:
#   bash tools/start.sh -Dusuario=11111111-1 -Dclave=clave123
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/deps.sh
bash tools/server.sh start
trap 'bash tools/server.sh stop' EXIT
mvn -B -ntp -q test -Pstart "$@" 2>&1 | grep -v -e '^\[Robolectric\] WARN' -e 'Invalid ID 0x'
