#!/bin/sh
# Stand-in for the APM product's start script in the plug-in's home: starts a stand-in product
# process (it runs while working/am.lock exists), records its id in working/apm.pid.
cd "$(dirname "$0")" || exit 1
mkdir -p working
echo "Starting the APM product stand-in in $(pwd)"
touch working/am.lock
(while [ -f working/am.lock ]; do sleep 1; done) </dev/null >/dev/null 2>&1 &
echo $! > working/apm.pid
echo "APM product stand-in started, process id $!"
