#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).
#  - unpacks each target/aar/*.aar (copied there by maven-dependency-plugin) to target/aar/<name>/
#    and its classes.jar (+ libs/*.jar) into target/classes, so the AAR classes are on the
#    compile and test class paths;
#  - runs aapt (v1) over src/main/res + every AAR's res/ and writes
#      target/generated-sources/r/**/R.java  (com.elvator.chat.sdk + one R per AAR package)
#      target/android/resources.ap_          (binary resources for Robolectric)
#  - writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# usage: android.sh <project basedir> <project build dir>
set -euo pipefail
base=$1 out=$2
aars=$out/aar gen=$out/generated-sources/r android=$out/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$gen" "$android"
mkdir -p "$gen" "$android/assets" "$out/classes" "$out/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")   # first -S = the app; AAR res dirs follow as overlays
pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  # library code refers to its own <package>.R; AGP leaves R out of classes.jar, so every AAR
  # with resources (R.txt non-empty, or a res/ dir) gets an R from aapt --extra-packages
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects two things newer AGP writes into AAR values: a format on a framework attr
    # inside declare-styleable (constraintlayout 2.x: <attr format="float" name="android:alpha"/>)
    # and the short <id name="x"/> form (savedstate 1.1+, activity 1.2+). Rewrite both.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' \
      -e 's#<id (name="[^"]*") ?/>#<item type="id" \1/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

# a host's manifest merge fills in ${applicationId}; here the app is the SDK's own package
manifest=$android/AndroidManifest.xml
sed 's/${applicationId}/com.elvator.chat.sdk/g' "$base/src/main/AndroidManifest.xml" > "$manifest"

aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$android/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_resources=$base/src/main/res
android_merged_assets=$android/assets
android_resource_apk=$android/resources.ap_
android_custom_package=com.elvator.chat.sdk
PROPS
echo "android.sh: aapt over $(( ${#res_args[@]} / 2 )) res dirs; R.java for com.elvator.chat.sdk + ${pkgs[*]}"
