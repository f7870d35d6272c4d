#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin and `npx cap sync` would: installs
# Capacitor from npm, puts the AARs' classes where javac and surefire see them, makes the R
# classes and the resource apk with Debian's aapt, and writes Robolectric's test_config.properties.
# It also makes the client-log stand-in's key material and hosts file (stubs/clientlog/ClientLogServer.java).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main

npm ci --no-audit --no-fund --loglevel=error

rm -rf "$T/aar-res" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-res" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/stub"

res_args=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work="$T/aar-res/$name"
  mkdir -p "$work"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  rm -rf "$T/classes/META-INF"
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    # aapt 1 takes <item type="id"> but not <id> in values files.
    find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/res")
    packages="$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -1)"
  fi
done

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

# The default --ignore-assets without <dir>_*, so public/images/_optimized is packaged.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:!CVS:!thumbs.db:!picasa.ini:!*~' \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's R stands in src/main/java with these same ids (res/values/public.xml).
rm -f "$T/generated-sources/r/com/selsatix/xiyou/internal/R.java"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=com.selsatix.xiyou.internal
PROPS

echo "127.0.0.1 app-backend.example" > "$T/stub/hosts"
if [ ! -f "$T/stub/keystore.p12" ]; then
  keytool -genkeypair -keystore "$T/stub/keystore.p12" -storetype PKCS12 -storepass changeit \
    -alias app-backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app-backend.example -ext SAN=dns:app-backend.example 2>/dev/null
fi
