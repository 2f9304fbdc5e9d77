#!/bin/sh
# Compiles the app's res/ and assets/ together with the res/ of every unpacked AAR (Debian's aapt,
# linked against Debian's framework-res.apk), and writes
#   target/generated-sources/r/**/R.java   R of the app and of every AAR package that has an R.txt
#   target/AndroidManifest.xml            app manifest + the libraries' <activity> entries
#   target/resources.ap_                  compiled resources, assets + manifest, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where they are
# usage: aapt.sh <src/main dir> <target dir> <framework-res.apk> <java> <unpacked-aar dir>...
set -eu
TOOLS=$(dirname "$0")/tools
MAIN=$1 TARGET=$2 FRAMEWORK=$3 JAVA=$4; shift 4
GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/test-classes/com/android/tools"

RES_ARGS="" PKGS="" LIB_MANIFESTS=""
for dir in "$@"; do
  for aar in "$dir"/*/; do
    grep -q '<activity' "$aar/AndroidManifest.xml" && LIB_MANIFESTS="$LIB_MANIFESTS $aar/AndroidManifest.xml"
    [ -d "$aar/res" ] && RES_ARGS="$RES_ARGS -S $aar/res"
    if [ -s "$aar/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
      case ":$PKGS:" in *":$pkg:"*) ;; *) PKGS="$PKGS:$pkg" ;; esac
    fi
  done
done

# The manifest Robolectric reads: the app's own plus the <activity> entries of the libraries
# (ui-test-manifest's ComponentActivity for createComposeRule()).
MANIFEST=$TARGET/AndroidManifest.xml
# shellcheck disable=SC2086
"$JAVA" "$TOOLS/MergeManifests.java" "$MAIN/AndroidManifest.xml" "$MANIFEST" $LIB_MANIFESTS

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$MAIN/res" $RES_ARGS -A "$MAIN/assets" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "${PKGS#:}" \
  --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
PROPS
