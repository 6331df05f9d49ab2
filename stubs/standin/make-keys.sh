#!/bin/sh
# Stand-in photo service: makes the throw-away HTTPS key pair (CN/SAN api.flickr.com) for
# standin.PhotoService, a truststore for the emulator JVMs and a hosts file. Usage: make-keys.sh DIR
# Output (never commit it): DIR/standin.p12, DIR/standin.crt, DIR/truststore.p12, DIR/hosts
# All passwords are "changeit". Existing files in DIR are replaced.
set -eu
DIR=${1:?usage: make-keys.sh DIR}
mkdir -p "$DIR"
rm -f "$DIR/standin.p12" "$DIR/standin.crt" "$DIR/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.flickr.com \
  -ext SAN=dns:api.flickr.com,dns:localhost,ip:127.0.0.1 \
  -keystore "$DIR/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore "$DIR/standin.p12" -storetype PKCS12 -storepass changeit \
  -file "$DIR/standin.crt"
keytool -importcert -noprompt -alias standin -file "$DIR/standin.crt" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 api.flickr.com\n127.0.0.1 localhost\n' > "$DIR/hosts"
echo "make-keys: wrote $DIR/standin.p12 $DIR/standin.crt $DIR/truststore.p12 $DIR/hosts"
