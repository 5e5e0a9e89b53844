#!/bin/bash
# Configures and starts a local OpenSSH server for the tests that reach a target over ssh/scp
# (014 target manager, 017 remote logs, 005 deploy, 012 RSE ssh). It installs nothing: the Debian
# package openssh-server must be there (.ci/run installs it). Run as root.
#
# Usage:
#   apt-get install -y openssh-server      # once
#   source .ci/setup-sshd.sh               # or: bash .ci/setup-sshd.sh, then export the variables
#                                          # below with the same values in the test's shell
# Tests read these environment variables (defaults below); the target for a test is
# host VMWB_TEST_SSH_HOST, user VMWB_TEST_SSH_USER, password VMWB_TEST_SSH_PASSWORD, port
# VMWB_TEST_SSH_PORT. The 014 target code always connects to port 22, so keep the port at 22
# for its tests. Running the script again keeps a server that is already running and resets the
# user's password. Stop the server with: kill "$(cat /run/sshd-vmwb-test.pid)"
# The server listens on 127.0.0.1 only, accepts password logins, serves scp and sftp, and uses
# its own config file (/etc/ssh/sshd_config-vmwb-test) and pid file, not the system sshd's.
# It also lets root in with the password VMWB_TEST_SSH_ROOT_PASSWORD (set by this script), for the
# log browser server, which logs in to every remote (ESX) host as root.

export VMWB_TEST_SSH_HOST="${VMWB_TEST_SSH_HOST:-localhost}"
export VMWB_TEST_SSH_USER="${VMWB_TEST_SSH_USER:-vmwbtest}"
export VMWB_TEST_SSH_PASSWORD="${VMWB_TEST_SSH_PASSWORD:-vmwb-test-pw1}"
export VMWB_TEST_SSH_PORT="${VMWB_TEST_SSH_PORT:-22}"
export VMWB_TEST_SSH_ROOT_PASSWORD="${VMWB_TEST_SSH_ROOT_PASSWORD:-vmwb-test-root1}"

vmwb_setup_sshd() {
   local conf=/etc/ssh/sshd_config-vmwb-test
   local pidfile=/run/sshd-vmwb-test.pid
   if [ ! -x /usr/sbin/sshd ]; then
      echo "setup-sshd: /usr/sbin/sshd is missing (apt-get install -y openssh-server)" >&2
      return 1
   fi
   # test user with a password
   id -u "$VMWB_TEST_SSH_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$VMWB_TEST_SSH_USER" || return 1
   echo "$VMWB_TEST_SSH_USER:$VMWB_TEST_SSH_PASSWORD" | chpasswd || return 1
   echo "root:$VMWB_TEST_SSH_ROOT_PASSWORD" | chpasswd || return 1
   # host keys and privilege separation directory
   ssh-keygen -A >/dev/null || return 1
   mkdir -p /run/sshd && chmod 755 /run/sshd
   cat > "$conf" <<EOF
Port $VMWB_TEST_SSH_PORT
ListenAddress 127.0.0.1
HostKey /etc/ssh/ssh_host_ed25519_key
HostKey /etc/ssh/ssh_host_ecdsa_key
HostKey /etc/ssh/ssh_host_rsa_key
PidFile $pidfile
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
PermitRootLogin yes
MaxSessions 50
MaxStartups 50
PrintMotd no
Subsystem sftp /usr/lib/openssh/sftp-server
EOF
   /usr/sbin/sshd -t -f "$conf" || return 1
   if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      kill -HUP "$(cat "$pidfile")"
   else
      /usr/sbin/sshd -f "$conf" || return 1
   fi
   # wait until the port answers
   local i
   for i in $(seq 1 50); do
      (exec 3<>"/dev/tcp/127.0.0.1/$VMWB_TEST_SSH_PORT") 2>/dev/null && { echo "setup-sshd: sshd on 127.0.0.1:$VMWB_TEST_SSH_PORT, user $VMWB_TEST_SSH_USER"; return 0; }
      sleep 0.1
   done
   echo "setup-sshd: sshd did not start on port $VMWB_TEST_SSH_PORT" >&2
   return 1
}

vmwb_setup_sshd
