#!/usr/bin/env bash
# Starts Debian's Samba (smbd) on 127.0.0.1 only, with its config and state under target/samba:
# user "sweethome" (password "sweethome"), writable shares photos, Public (with Pictures) and Users
# (with sam/Pictures), and the read-only share locked. Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
. scripts/samba-folders.sh
D="$PWD/target/samba"
pkill -f "target/samba/smb.conf" && sleep 1 || true
rm -rf "$D" && mkdir -p "$D"/{state,private,photos,Public/Pictures,Users/sam/Pictures,locked}
cat > "$D/smb.conf" <<CONF
[global]
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
$(samba_folders "$D")
  map to guest = never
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
samba_user "$D"
smbd -s "$D/smb.conf" --daemon
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start" >&2; exit 1
