#!/usr/bin/env bash
# Stops the servers of scripts/lan-start.sh and removes its network namespace.
cd "$(dirname "$0")/.."
pkill -f "$PWD/target/lan/smb.conf" && sleep 1
ip netns del sweethome-lan 2>/dev/null
rm -rf target/lan
true
