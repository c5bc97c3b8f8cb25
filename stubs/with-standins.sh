#!/usr/bin/env bash
# Starts the stand-in server for the ad bidder and the Voxel server (stubs/StandInServer.java) on
# 127.0.0.1:443, runs the given command, then stops the server. Binding port 443 needs root.
# The certificate, the server's key store and the trust store are made here with keytool.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/standins
mkdir -p "$dir"
if [ ! -f "$dir/truststore.jks" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:bidder.adnetwork.example,dns:api.belriza.example,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/standin.cer"
  keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass changeit
fi
rm -f "$dir/server.log"
java -Djava.awt.headless=true stubs/StandInServer.java "$dir/server.p12" changeit stubs/campaigns.jsonl \
  > >(sed -u 's/^/[stand-in] /' | tee "$dir/server.log") 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null && wait $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 150); do
  grep -q listening "$dir/server.log" 2>/dev/null && break
  kill -0 $pid 2>/dev/null || break
  sleep 0.2
done
grep -q listening "$dir/server.log" 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
"$@"
