#!/usr/bin/env bash
# Starts the server stand-in (stubs/server.py) on 127.0.0.1:80, runs the given command, stops it.
set -u
here=$(cd "$(dirname "$0")" && pwd)
python3 "$here/server.py" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 1 50); do
  python3 -c 'import socket; socket.create_connection(("127.0.0.1", 80), 1)' 2>/dev/null && break
  sleep 0.2
done
"$@"
