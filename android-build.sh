#!/usr/bin/env bash
# What Maven alone can't do for this Android app, run by the build in generate-sources:
# puts the AARs' classes on the class paths, makes R and the resource package with aapt,
# builds the engine stand-in (stubs/engine) with gcc, and makes the stand-in server's
# certificate, host names and Robolectric's resource settings.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${1:?java.home}
T=$PWD/target
PKG=com.evriren.game
HOSTS="test-sbox-gi.selravan.com test-sbox-www.selravan.net game.evriren.net"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native" "$T/aar/res"

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

res=(); pkgs=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  name=$(basename "$d")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [[ $name != fragment-* ]]; then
    r=$T/aar/res/$name
    rm -rf "$r"; cp -r "$d/res" "$r"; rm -rf "$r"/*-v3[0-9]*
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$r")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  stubs/engine/amt_engine.c -o "$T/native/libamt.so"

if [ ! -f "$T/stub-tls.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1" \
    -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
echo "127.0.0.1 $HOSTS" > "$T/stub-hosts"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
CONF
