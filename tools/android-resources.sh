#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes on the class paths (main AARs into target/classes, test
# AARs into target/test-classes), and has Debian's aapt make the resources apk and every R class.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -f "$T/aar/.unpacked" ]; then
  for kind in main test; do
    out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T"/aars/$kind/*.aar; do
      dir=$T/aar/$kind/$(basename "$aar" .aar)
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      # aapt v1 reads neither API 31's android:lStar nor aapt2's <id name="x"/> shorthand.
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' \
          -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
      fi
    done
  done
  touch "$T/aar/.unpacked"
fi

resdirs=(); packages=()
for dir in "$T"/aar/main/*/; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

# Robolectric finds the app's manifest and resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.myapplicationgemini
EOF
