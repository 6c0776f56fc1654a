#!/usr/bin/env bash
# The start command: builds the app, then runs stubs/start/AppStart under Robolectric, which starts
# the server stand-in, launches the app and prints each screen's text (PNGs in target/screens/).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
	-Dsurefire.useFile=false -DredirectTestOutputToFile=false
