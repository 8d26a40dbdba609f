#!/usr/bin/env bash
# The one test command: installs what is missing, starts the local servers, builds and runs all tests.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B test
