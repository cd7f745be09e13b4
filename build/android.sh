#!/usr/bin/env bash
# Does for the Maven build what Maven cannot: unpacks the AARs that copy-dependencies left in
# target/aar (their classes into target/classes, the test-only ones into target/test-classes),
# compiles the resources with Debian's aapt into R classes and target/resources.ap_, and makes
# the certificate of the Bitly stand-in (stubs/bitly) when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case $aar in
    $t/aar/test/*) [ -f $t/aar/main/$name.aar ] && continue; classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  dir=$t/aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*' 2>/dev/null
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  # The project holds androidx/cardview/R.java itself.
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then
    packages+=("$package")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

if [ ! -f $t/bitly/trust.p12 ]; then
  mkdir -p $t/bitly
  keytool -genkeypair -alias bitly -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api-ssl.bitly.com -ext SAN=dns:api-ssl.bitly.com \
    -keystore $t/bitly/server.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias bitly -keystore $t/bitly/server.p12 -storepass changeit -file $t/bitly/bitly.cer
  keytool -importcert -noprompt -alias bitly -file $t/bitly/bitly.cer \
    -keystore $t/bitly/trust.p12 -storepass changeit
fi
