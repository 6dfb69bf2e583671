#!/bin/bash
# Usage: aapt.sh BASEDIR TARGETDIR APP_PACKAGE   (run by Maven in generate-sources)
# Unpacks the AARs that maven-dependency-plugin copied to TARGETDIR/aar/, puts their classes in
# TARGETDIR/classes, merges their res/ and assets/ with the app's through aapt (aapt1), writes R.java
# for the app and for every library that has resources, and Robolectric's test_config.properties.
set -euo pipefail
B=$1 T=$2 PKG=$3
rm -rf "$T/aars" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/assets/"; fi
res=(-S "$B/src/main/res") pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  # native libraries (LibVLC's) are not used on the JVM
  ex=(); if unzip -Z1 "$aar" | grep -q '^jni/'; then ex=(-x 'jni/*'); fi
  unzip -qo "$aar" "${ex[@]}" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$T/assets/"; fi
  if [ -d "$d/res" ]; then
    # aapt2-isms that aapt1 rejects: bare <id/> tags, formats on android: attrs, forward @id refs
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  # AAR classes.jar files lack their R classes; only libraries with resources (non-empty R.txt) need one
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$PKG
PROPS
