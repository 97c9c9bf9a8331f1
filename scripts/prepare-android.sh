#!/usr/bin/env bash
# Makes the Android libraries usable by a plain Maven build:
# - unzips each AAR's classes (and libs/*.jar) into target/classes (main) or target/test-classes (test only);
# - compiles the libraries' and the app's resources with aapt2 and links them, with src/main/assets, into
#   target/resources.ap_, writing the libraries' R classes to target/generated-sources/r;
# - tells Robolectric where the manifest and resources are.
# Usage: scripts/prepare-android.sh FRAMEWORK_RES_APK (run by Maven in generate-sources).
set -euo pipefail
framework=$1
root=$(pwd)
out=$root/target
rm -rf "$out/aar" "$out/flat" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/flat" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

unpack_classes() { # jar dest
  unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
}

packages=()
overlays=()
for aar in "$out"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$out/classes
  [ -f "$out/aars/main/$name.aar" ] || dest=$out/test-classes
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$dest"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unpack_classes "$lib" "$dest"; done
  [ "$dest" = "$out/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The framework jar that aapt2 links against (API 29) has no android:attr/lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/android:attr\/lStar/d;/"android:lStar"/d' {} +
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
    overlays+=(-R "$out/flat/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  --extra-packages "$extra" --java "$out/generated-sources/r" -A "$root/src/main/assets" \
  -o "$out/resources.ap_" "${overlays[@]}" -R "$out/flat/app.zip"
# The app's own R is src/main/java/com/renriza/R.java (its ids are pinned in res/values/public.xml).
rm -f "$out/generated-sources/r/com/renriza/R.java"
rm -rf "$out/classes/META-INF/versions" "$out/test-classes/META-INF/versions"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.renriza
PROPS
