#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric: prints the launcher screen, saves target/screen.png.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlan.skip=true
