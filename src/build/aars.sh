#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes go on the class path, their resources to aapt),
# runs aapt v1 to make R for the app and the libraries, and writes Robolectric's test_config.
# Called by maven-antrun-plugin: aars.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
base=$(pwd)
unpacked=$target/aars/unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # <aar> <classes dir>
  local aar=$1 out=$unpacked/$(basename "$1" .aar)
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
  fi
  echo "$out"
}

res_args=() packages=()
for aar in "$target"/aars/app/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # AndroidX res (brought by play-services) redefines support attributes in other formats: left out
  case "$pkg" in androidx.*) continue;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/app/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solrelix.highthere
PROPS
