#!/bin/sh
# Makes target/standin/standin.p12: one self-signed key pair used by the HTTPS stand-in (key store)
# AND by the test JVM (-Djavax.net.ssl.trustStore). Regenerated each build; nothing binary is committed.
# usage: standin-cert.sh <build directory> <java.home>
set -eu
D=$1/standin
KEYTOOL=$2/bin/keytool
[ -x "$KEYTOOL" ] || KEYTOOL=keytool
mkdir -p "$D"
rm -f "$D/standin.p12"
"$KEYTOOL" -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=standin.test" -storetype PKCS12 -keystore "$D/standin.p12" -storepass changeit \
  -ext "SAN=dns:nominatim.openstreetmap.org,dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:fieldtask.s3.amazonaws.com,dns:timerphoto.s3.amazonaws.com,dns:ejecta-timerphoto.s3.amazonaws.com,dns:fieldtask-timerphoto.s3.amazonaws.com,dns:localhost,ip:127.0.0.1"
echo "standin-cert: $D/standin.p12"
