#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: puts the classes of each AAR on the
# class path, makes R.java and the resource APK with Debian's aapt, and tells Robolectric where
# the manifest and that APK are. Argument: the framework-res.apk to build against.
set -euo pipefail
cd "$(dirname "$0")/.."
root="$PWD"
mkdir -p target/classes target/generated-sources/r target/assets target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  mkdir -p "target/aar/${aar##*/}.d"
  (cd "target/aar/${aar##*/}.d" && jar xf "$root/$aar" classes.jar && cd "$root/target/classes" &&
    jar xf "$root/target/aar/${aar##*/}.d/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -I "$1" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/target/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.drabenia
PROPS
