#!/usr/bin/env bash
# Android's part of the build, run by Maven at generate-sources: unpacks the AARs that Maven copied
# into target/aar, puts their classes on the class path (target/classes), and links the app's res/,
# Capacitor's, the community plugins' and every AAR's with aapt into target/resources.ap_ and the
# R classes of the library packages. The R classes that src/main/java holds are not generated.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target N=node_modules
OWN_R=" com.vallaro.app com.elvovia.sdk com.elvovia.sdk.appboy io.sentry.capacitor androidx.coordinatorlayout "
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S $N/@capacitor/android/capacitor/src/main/res)
for p in @capacitor-community/barcode-scanner @capacitor-community/firebase-analytics @sentry/capacitor; do
  res+=(-S $N/$p/android/src/main/res)
done
pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip's status 1 is a warning (an empty jar)
    [ -f "$jar" ] && { unzip -qo "$jar" -d $T/classes || [ $? -eq 1 ]; }
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [[ -n "$pkg" && "$OWN_R" != *" $pkg "* ]] && pkgs+="${pkgs:+:}$pkg"
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither the short id form nor attrs of newer platforms than its framework.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+)</dimen>#<item type="dimen" format="float" name="\1">\2</item>#g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
  -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.vallaro.app
CONF
