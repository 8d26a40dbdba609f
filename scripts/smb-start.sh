#!/usr/bin/env bash
# Starts Debian's Samba (smbd) on 127.0.0.1 only, with its config and state under target/samba:
# user "sweethome" (password "sweethome"), writable shares photos, Public (with Pictures) and Users
# (with sam/Pictures), and the read-only share locked. Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
D="$PWD/target/samba"
pkill -f "target/samba/smb.conf" && sleep 1 || true
rm -rf "$D" && mkdir -p "$D"/{state,private,photos,Public/Pictures,Users/sam/Pictures,locked}
cat > "$D/smb.conf" <<CONF
[global]
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  state directory = $D/state
  lock directory = $D/state
  cache directory = $D/state
  pid directory = $D
  ncalrpc dir = $D/ncalrpc
  private dir = $D/private
  log file = $D/log.%m
  passdb backend = tdbsam:$D/passdb.tdb
  map to guest = never
  disable spoolss = yes
  load printers = no
[photos]
  path = $D/photos
  read only = no
  force user = root
[Public]
  path = $D/Public
  read only = no
  force user = root
[Users]
  path = $D/Users
  read only = no
  force user = root
[locked]
  path = $D/locked
  read only = yes
CONF
id sweethome >/dev/null 2>&1 || useradd -M sweethome
printf 'sweethome\nsweethome\n' | smbpasswd -c "$D/smb.conf" -s -a sweethome >/dev/null
smbd -s "$D/smb.conf" --daemon
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start" >&2; exit 1
