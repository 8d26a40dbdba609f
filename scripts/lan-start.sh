#!/usr/bin/env bash
# A home LAN of its own for the workgroup searches: the network namespace "sweethome-lan" with a
# veth pair (10.77.0.1/24 and 10.77.0.2/24), and Debian's smbd and nmbd on 10.77.0.1 as computer
# HOMEPC, the master browser of WORKGROUP, with the user "sweethome" and the share "photos".
# Config and state under target/lan, its RPC sockets (share lists) too, apart from those of
# scripts/smb-start.sh. No packet leaves the namespace. Run as root; safe to run again.
set -e
cd "$(dirname "$0")/.."
. scripts/samba-folders.sh
NS=sweethome-lan
D="$PWD/target/lan"
bash scripts/lan-stop.sh
mkdir -p "$D"/{state,private,photos}
ip netns add $NS
ip netns exec $NS ip link add lan0 type veth peer name lan1
ip netns exec $NS ip addr add 10.77.0.1/24 dev lan0
ip netns exec $NS ip addr add 10.77.0.2/24 dev lan1
for l in lo lan0 lan1; do ip netns exec $NS ip link set $l up; done
cat > "$D/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  netbios name = HOMEPC
  interfaces = 10.77.0.1/24
  bind interfaces only = yes
  local master = yes
  preferred master = yes
  os level = 65
  server min protocol = NT1
$(samba_folders "$D")
[photos]
  path = $D/photos
  read only = no
  force user = root
CONF
samba_user "$D"
ip netns exec $NS smbd -s "$D/smb.conf" --daemon
ip netns exec $NS nmbd -s "$D/smb.conf" --daemon
# nmbd takes about half a minute to become the master browser
for i in $(seq 120); do
	ip netns exec $NS nmblookup -M -B 10.77.0.255 WORKGROUP 2>/dev/null | grep -q "WORKGROUP<1d>" && exit 0
	sleep 1
done
echo "nmbd did not become the master browser" >&2; exit 1
