#!/usr/bin/env bash
# Unpacks the AARs onto the class path and builds the app's resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/gen && mkdir -p $T/aar-x $T/gen $T/classes
pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 against the API-29 framework: aapt2-only <id name=/> and android:lStar
find $T/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
res=(-S src/main/res)
for r in $T/aar-x/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -m -J $T/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $T/gen/com/priviro/iptv/tv/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
# test certificate of the GitHub raw-file stand-in (stubs/), trusted by the test JVM
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=raw.githubusercontent.com \
    -ext SAN=dns:raw.githubusercontent.com -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore $T/stub-tls.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/stub-trust.p12 -storetype PKCS12 -storepass changeit
fi
