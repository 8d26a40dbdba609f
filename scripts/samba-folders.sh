# Sourced by smb-start.sh and lan-start.sh: each local Samba server keeps all it writes (state,
# locks, RPC sockets, passwords, logs) in its own folder, and knows the user "sweethome".

# The [global] lines that put a server's files under folder $1.
samba_folders() {
	cat <<CONF
  state directory = $1/state
  lock directory = $1/state
  cache directory = $1/state
  pid directory = $1
  ncalrpc dir = $1/ncalrpc
  private dir = $1/private
  log file = $1/log.%m
  passdb backend = tdbsam:$1/passdb.tdb
  disable spoolss = yes
  load printers = no
CONF
}

# User "sweethome", password "sweethome", for the server configured in $1/smb.conf.
samba_user() {
	id sweethome >/dev/null 2>&1 || useradd -M sweethome
	printf 'sweethome\nsweethome\n' | smbpasswd -c "$1/smb.conf" -s -a sweethome >/dev/null
}
