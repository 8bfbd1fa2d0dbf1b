#!/bin/bash
# Test TLS material for the replacement /Service.asmx server (webservice.Server), written for this project (not the real service's).
# Usage: make-cert.sh <out-dir> [password]
# Writes into <out-dir>: server.p12 (PKCS12 key + self-signed certificate, alias "server"),
# server.crt (that certificate, PEM), truststore.p12 (PKCS12 holding only the certificate) and
# hosts (a jdk.net.hosts.file mapping the app's fixed host names to 127.0.0.1).
set -euo pipefail
OUT=${1:?usage: make-cert.sh <out-dir> [password]}
PASS=${2:-changeit}
HOSTS="ws1.service-host.example ws1.webservice.example soap.reports.example ws1.reportservice.example templates.service.example"
mkdir -p "$OUT"
rm -f "$OUT/server.p12" "$OUT/server.crt" "$OUT/truststore.p12" "$OUT/hosts"
SAN=""
for h in $HOSTS localhost; do SAN="${SAN}dns:$h,"; done
SAN="${SAN}ip:127.0.0.1"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=ws1.service-host.example" -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS" -noprompt
keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt"
keytool -importcert -noprompt -alias server -file "$OUT/server.crt" \
    -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass "$PASS"
echo "127.0.0.1 $HOSTS" > "$OUT/hosts"
