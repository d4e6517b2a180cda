#!/bin/sh
# Stand-in for the APM product's shutdown script: with -force, ends the stand-in product process
# that startApplicationsManager.sh recorded.
cd "$(dirname "$0")" || exit 1
[ "$1" = "-force" ] || { echo "Only a forced shutdown (-force) is supported"; exit 1; }
if [ -f working/apm.pid ]; then
  pid=$(cat working/apm.pid)
  kill "$pid" 2>/dev/null && echo "Forced shutdown: ended the APM product stand-in, process id $pid" || echo "Forced shutdown: process $pid was not running"
  rm -f working/apm.pid
else
  echo "Forced shutdown: no APM product stand-in running"
fi
