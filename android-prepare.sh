#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Args: <basedir> <build dir>
#  - fetches the libraries of libs.txt (group:artifact:version:type, "test" for test-only ones)
#  - merges their classes (AARs' classes.jar and libs/*.jar, plain jars) into target/classes (main)
#    or target/test-classes (test-only)
#  - links app + library resources with Debian's aapt (v1) against framework-res.apk
#  - generates R.java for all library packages (the app keeps its hand-written com/example/R.java)
#  - writes com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
LIBS=$T/libs; AARS=$T/aars; RGEN=$T/generated-sources/r; RTMP=$T/aapt-r
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$LIBS" "$AARS" "$RGEN" "$RTMP"; mkdir -p "$LIBS" "$AARS" "$RGEN" "$RTMP" "$T/classes" "$T/test-classes/com/android/tools"

# A throwaway pom that lists libs.txt without transitives, fetched in one Maven call
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while read -r coord scope; do
    [ -n "$coord" ] || continue
    IFS=: read -r g a v t <<< "$coord"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$BASE/libs.txt"
  echo '</dependencies></project>'
} > "$LIBS/pom.xml"
mvn -q -B -f "$LIBS/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true -DoutputDirectory="$LIBS"

RES_ARGS=(); PKGS=()
unpack() { # <lib dir> <classes dir>
  local lib d pkg
  for lib in "$1"/*; do
    [ -f "$lib" ] || continue
    if [ "${lib%.jar}" != "$lib" ]; then unzip -qq -o "$lib" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? -eq 11 ]; continue; fi
    d=$AARS/$(basename "$lib" .aar)
    unzip -q -o "$lib" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'libs/*' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? -eq 11 ]  # 11 = the -x pattern matched nothing
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 quirks: android:lStar (API 31) is not in the API 29 framework-res: turn it into a local attr
      # named android_lStar so androidx.core.R.styleable.ColorStateListItem_android_lStar still exists;
      # aapt2's <id name="x"/> shorthand is unknown to aapt v1: rewrite to <item name="x" type="id"/>
      { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i \
          -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' -e '/android:lStar/d' \
          -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
      RES_ARGS+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  done
}
unpack "$LIBS/compile" "$T/classes"
unpack "$LIBS/test" "$T/test-classes"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.example' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$RTMP" \
  -F "$T/resources.ap_"
# keep the library R classes, drop aapt's com.example R (the app ships a hand-written one)
rm -f "$RTMP/com/example/R.java"
cp -r "$RTMP"/. "$RGEN"/

mkdir -p "$T/merged-assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=com.example
PROPS
