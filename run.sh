#!/bin/sh
# The start: ./run.sh [Screen] [extra=value,...] [seconds]
# Starts the stub API server (stubs/server.py), runs the screen (GameCenterActivity when none is
# named) under Robolectric against it, prints its texts, writes target/screen.png, stops the server.
cd "$(dirname "$0")" || exit 1
mkdir -p target
python3 stubs/server.py > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
sleep 1
mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
  -Dscreen="${1:-GameCenterActivity}" -Dextras="${2:-}" -Dwait="${3:-4}"
