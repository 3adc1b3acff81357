#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path (target/classes), merges
# their resources with the app's and Capacitor's through Debian's aapt, writes the R classes, the
# resource APK, the merged assets and Robolectric's test_config.properties, and makes the
# localhost certificate that the Opitor server stand-in serves and the device's JVM trusts.
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$target/res" "$target/assets"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aar/$name/
  rm -rf "$aar"
  unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar/res" ]; then
    # aapt v1 against API 29 reads no API 31+ attributes and no <id name="x"/>.
    mkdir -p "$target/res/$name"
    cp -r "$aar/res/." "$target/res/$name/"
    find "$target/res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$target/res/$name" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$target/res/$name")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -s "$aar/R.txt" ] && [ "$package" != androidx.viewpager ]; then packages+=":$package"; fi
done
mkdir -p "$target/assets"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m -M src/main/AndroidManifest.xml "${resources[@]}" --auto-add-overlay \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -A "$target/assets" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.synedex.adjutant
PROPERTIES
[ -f "$target/localhost.p12" ] || keytool -genkeypair -keystore "$target/localhost.p12" \
  -storetype PKCS12 -storepass opitor-stand-in -alias localhost -keyalg RSA -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost
