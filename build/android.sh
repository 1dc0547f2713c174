#!/usr/bin/env bash
# Android part of the build, run by Maven (exec-maven-plugin) after the AARs are copied into target/aar-files:
# puts each AAR's classes on the class path, links the app's and the AARs' resources with Debian's aapt
# (R.java for every package that uses R, and the APK Robolectric reads), and writes Robolectric's test config.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/aar-res $T/generated-sources/r
for aar in $T/aar-files/*.aar; do unzip -qo "$aar" -d "$T/aar/$(basename "$aar" .aar)"; done
res_args=()
packages=com.welriria:com.welriria.apis:com.welriria.cells:app.core:app.core2:app.main
for dir in $T/aar/*/; do
  name=$(basename "$dir")
  dest=$T/classes
  case "$name" in androidx.test.*) dest=$T/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    rm -rf "$T/aar-res/$name"/*-v3[1-9] "$T/aar-res/$name"/*-v3[1-9]-*
    # Three rewrites that Android 10's aapt needs (see the README)
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    [ "$name" = com.google.android.material.material ] && find "$T/aar-res/$name/layout" -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$T/aar-res/$name")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$packages" -F $T/app.apk
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$T/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.welriria.app
PROPS
