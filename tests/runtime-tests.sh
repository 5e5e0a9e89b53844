#!/bin/bash
# Runs the product's runtime tests (bin/vmwb-test) with the stand-in servers they reach running on
# this machine: the repository / partner portal stand-in (HTTP 18080, HTTPS 18443, the ports the
# product's bin/vmwb-env points at). The local OpenSSH server comes from .ci/setup-sshd.sh.
# Usage: tests/runtime-tests.sh <product dir> [--all|--headless|--ui] [filter]
PRODUCT=$1
shift
dir=$(mktemp -d)
java -jar "$PRODUCT/stubs/portal.jar" --https-port=18443 --http-port=18080 --dir="$dir" > "$dir/portal.log" 2>&1 &
portal=$!
# up to 2 minutes: keytool makes its key first, slow on a loaded machine; the IDE's startup (the
# dashboard's news, fetched once) already reaches it
for i in $(seq 1 600); do
   grep -q READY "$dir/portal.log" && break
   kill -0 $portal 2>/dev/null || break
   sleep 0.2
done
grep -q READY "$dir/portal.log" || { echo "portal stand-in not ready:"; cat "$dir/portal.log"; }
bash "$PRODUCT/bin/vmwb-test" "$@"
rc=$?
kill $portal
rm -rf "$dir"
exit $rc
