#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# (into target/classes), links the app's and the AARs' resources with Debian's aapt2 into
# target/resources.ap_ and the R classes, copies the sources that are not listed in the
# exclusion file (argument 1) to target/build-src, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
top=$PWD
excluded=$(realpath "${1:-build/excluded-sources.txt}")

mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/flat
packages=()
inputs=()
for file in $T/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aar/$name
  [ -d "$aar" ] || unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    [ -f $T/flat/$name.zip ] || aapt2 compile --dir "$aar/res" -o $T/flat/$name.zip
    inputs+=($T/flat/$name.zip)
  fi
done

# The link base: android-all 12.1's framework resources (API 32), zipped as an apk.
(cd $T/link-base && rm -f ../link-base.apk && zip -q ../link-base.apk AndroidManifest.xml resources.arsc)

# Sources for the compilers: the tree less the excluded files.
rm -rf $T/build-src
mkdir -p $T/build-src
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | { grep -vxFf <(sed '/^#/d;/^$/d' "$excluded"; echo '//none//') || true; } \
  | xargs -r -d '\n' cp --parents -t "$top/$T/build-src")
# The stand-ins for outside code (see README) build with the app.
[ -d stubs/java ] && (cd stubs/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | { grep -vxFf <(sed '/^#/d;/^$/d' "$excluded"; echo '//none//') || true; } \
  | xargs -r -d '\n' cp --parents -t "$top/$T/build-src")

rm -f $T/flat/app.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -I $T/link-base.apk --manifest src/main/AndroidManifest.xml -o $T/resources.ap_ \
  --java $T/build-src --auto-add-overlay --non-final-ids \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${assets[@]}" "${inputs[@]}" $T/flat/app.zip

cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selnevik.quizPro
EOT

