#!/bin/sh
# Certificate for the local service (the stand-in for the app's backend service, for local runs and
# tests): a self-signed CN=localhost certificate (SAN dns:localhost) made once with the JDK's keytool.
# usage: make-keys.sh <keytool> <keystore.p12> <truststore.p12>; both PKCS12, password "changeit";
# the truststore holds only the certificate, for the app JVM's javax.net.ssl.trustStore.
set -eu
KEYTOOL=$1 KEYS=$2 TRUST=$3
[ -f "$KEYS" ] && [ -f "$TRUST" ] && exit 0
rm -f "$KEYS" "$TRUST" "$KEYS.cer"
mkdir -p "$(dirname "$KEYS")" "$(dirname "$TRUST")"
"$KEYTOOL" -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=dns:localhost -storetype PKCS12 -keystore "$KEYS" -storepass changeit
"$KEYTOOL" -exportcert -alias localhost -storetype PKCS12 -keystore "$KEYS" -storepass changeit -file "$KEYS.cer"
"$KEYTOOL" -importcert -noprompt -alias localhost -storetype PKCS12 -keystore "$TRUST" -storepass changeit \
  -file "$KEYS.cer"
rm -f "$KEYS.cer"
