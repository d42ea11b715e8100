#!/usr/bin/env bash
# Builds and runs every test. Dependencies and plugins are fetched first; the tests then run
# offline inside a private network namespace (only its own loopback is up), so that the ONVIF
# discovery test never scans or multicasts on the machine's network.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
exec unshare -rn bash -c 'ip link set lo up && mvn -B -o test "$@"' test "$@"
