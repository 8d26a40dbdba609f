#!/usr/bin/env bash
# Installs what the build and the tests need (Debian packages, as root) and starts the local servers.
set -e
cd "$(dirname "$0")/.."
need=""
for p in aapt android-framework-res samba samba-common-bin iproute2 maven python3; do
  dpkg -s "$p" >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi
bash scripts/smb-start.sh
