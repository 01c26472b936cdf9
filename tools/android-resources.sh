#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (their classes go on the class path)
# and links src/main/res with their resources through Debian's aapt: R.java for the app and for
# each library, and target/resources.ap_ with the test config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=()
packages=()
unpack() { # aar, classes folder
  local aar=$1 out=$T/aar/unpacked/$(basename "$1" .aar)
  [ -d "$out" ] && return 0
  unzip -q -o "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  if [ -d "$out/res" ] && [ "$2" = "$T/classes" ]; then
    # aapt v1 reads neither <id name="x"/> nor an attr named android:lStar
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res_dirs+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  fi
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=kr.ac.zenvodor.map
PROPS
