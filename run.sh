#!/usr/bin/env bash
# Starts the stubs on localhost, then the app under Robolectric: ./run.sh [drawer entry] [png]
# e.g. ./run.sh News news.png — prints what the screen shows and saves a PNG screenshot.
set -euo pipefail
cd "$(dirname "$0")"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
[ -d stubs/feeds ] && { python3 -m http.server 8765 --bind 127.0.0.1 -d stubs/feeds >/dev/null 2>&1 & pids+=($!); }
[ -f stubs/forum/server.py ] && { python3 stubs/forum/server.py 8766 stubs/forum/data.json >/dev/null 2>&1 & pids+=($!); }
png="$(realpath -m "${2:-screen.png}")"
mvn -q test -Dtest=LaunchApp -Dscreen="${1:-}" -Dpng="$png" 2>&1 | grep -v '^\[Robolectric\] WARN\|^Invalid ID'
echo "Screenshot: $png"
