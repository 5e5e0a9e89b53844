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
for i in $(seq 1 150); do
   grep -q READY "$dir/portal.log" && break
   sleep 0.2
done
export VMWB_VMARGS="$VMWB_VMARGS -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
bash "$PRODUCT/bin/vmwb-test" "$@"
rc=$?
kill $portal
rm -rf "$dir"
exit $rc
