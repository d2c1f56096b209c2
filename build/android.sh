#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R.java and the resources .ap_ with aapt.
# Called by the build (pom.xml) in generate-sources: android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"

# 1. AARs: unpack each once; its classes.jar and libs/*.jar go to target/classes (test-only ones to test-classes),
# which start empty each build, so that no class of a file that left the build stays behind
rm -rf "$target/classes" "$target/test-classes"
unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && python3 build/aar-res.py "$dir/res"
  fi
  mkdir -p "$out"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>&1 | grep -v '^caution: excluded filename not matched' || true; }
  done
  return 0
}
for aar in "$target"/aars/test/*.aar; do
  if [ -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/classes"; else unpack "$aar" "$target/test-classes"; fi
done

# 2. aapt: R for the app (yo.app; the package is the free edition's, yo.app.free), the R packages the code names, and each AAR with resources
res_args=(-S src/main/res)
packages=(yo.os.resources yo.location.ui.mp yo.weather.ui.mp yo.ui)
for aar in "$target"/aars/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

# Debian's framework-res lacks newer framework resources that the AARs name (android:lStar, system colours):
# a second -I package gives them at their real ids
additions=$target/aapt/android-additions.apk
if [ ! -f "$additions" ] || [ build/android-additions.xml -nt "$additions" ]; then
  rm -rf "$target/aapt/additions" && mkdir -p "$target/aapt/additions/res/values"
  cp build/android-additions.xml "$target/aapt/additions/res/values/"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$target/aapt/additions/AndroidManifest.xml"
  aapt package -f -x -M "$target/aapt/additions/AndroidManifest.xml" -S "$target/aapt/additions/res" -F "$additions"
fi

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rdir=$target/generated-sources/r
mkdir -p "$rdir" "$target/aapt"
manifest=$target/aapt/AndroidManifest.xml
libs=(); for aar in "$target"/aars/main/*.aar; do libs+=("$target/aar/$(basename "$aar" .aar)/AndroidManifest.xml"); done
python3 build/merge-manifest.py src/main/AndroidManifest.xml "$manifest" "${libs[@]}"
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package yo.app \
  -M "$manifest" "${res_args[@]}" ${assets[@]+"${assets[@]}"} \
  -I "$framework" -I "$additions" --extra-packages "$extra" \
  -J "$rdir" -F "$target/aapt/resources.ap_"

# 3. what Robolectric reads in binary resource mode
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aapt/resources.ap_
android_merged_manifest=$manifest
android_custom_package=yo.app
PROPS
