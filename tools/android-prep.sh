#!/usr/bin/env bash
# Unpacks AAR dependencies, runs aapt (R.java + resources .ap_), writes Robolectric's
# test_config.properties and a self-signed TLS keystore for tests.
# Usage: android-prep.sh <basedir> <build-dir> <app-package>
set -euo pipefail
B=$1 T=$2 PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
X=$T/aar/x; rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PKGS=()
unpack() { # <aar> <classes-dir>: AAR classes.jar (+ libs/*.jar) into <classes-dir>
  D=$X/$(basename "$1" .aar); unzip -q -o "$1" -d "$D"
  for j in "$D"/classes.jar "$D"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done; true
}
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"
  if [ -n "$(ls -A "$D/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the <id name=".."/> shorthand used by newer AARs
    find "$D/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$D/res"); PKGS+=("$(grep -o ' package="[^"]*"' "$D/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in "$T"/aar/test/*.aar; do [ -e "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
# the host build's manifest merger fills in ${applicationId}; here the app is the library's own package
M=$T/AndroidManifest.xml; sed "s/\${applicationId}/$PKG/g" "$B/src/main/AndroidManifest.xml" > "$M"
aapt package -f -m --auto-add-overlay -I "$FW" -M "$M" \
  -S "$B/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
P
S=$T/ssl
if [ ! -f "$S/truststore.p12" ]; then
  mkdir -p "$S"; rm -f "$S"/*
  keytool -genkeypair -keystore "$S/server.p12" -storetype PKCS12 -storepass changeit -alias localhost \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore "$S/server.p12" -storepass changeit -alias localhost -file "$S/localhost.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$S/truststore.p12" -storetype PKCS12 -storepass changeit -alias localhost -file "$S/localhost.crt" 2>/dev/null
fi
