#!/usr/bin/env bash
# Starts or stops the backend stand-in (stubs/server/server.py) on this machine.
#   bash tools/server.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
dir=.stubs-run
case "${1:-start}" in
  start)
    mkdir -p "$dir"
    python3 stubs/server/server.py --dir "$dir" > "$dir/server.out" 2> "$dir/server.log" &
    for _ in $(seq 1 100); do
      grep -q LISTO "$dir/server.out" 2>/dev/null && exit 0
      kill -0 $! 2>/dev/null || break
      sleep 0.2
    done
    echo "the server stand-in did not start:" >&2; cat "$dir/server.log" >&2; exit 1 ;;
  stop)
    [ -f "$dir/server.pid" ] && kill "$(cat "$dir/server.pid")" 2>/dev/null || true ;;
esac
