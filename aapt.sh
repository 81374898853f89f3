#!/usr/bin/env bash
# Android resource step for a Maven build (run by maven-antrun-plugin at `initialize`):
#  1. unpacks every AAR that maven-dependency-plugin copied to <aar-dir> into <aar-dir>/<name>/
#  2. runs Debian's aapt: R.java for <package> and for every AAR package that has resources
#     (--extra-packages), plus a compiled resource APK (resources.ap_) for Robolectric
#  3. writes com/android/tools/test_config.properties (Robolectric's build-system API)
# Usage: aapt.sh <package> <manifest> <res-dirs, colon-separated, first wins> <aar-dir> <target-dir> [<manifest for Robolectric>]
set -euo pipefail
PKG=$1 MANIFEST=$2 RES=$3 AARS=$4 TARGET=$5 TEST_MANIFEST=${6:-$2}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt.sh: needs Debian's aapt + android-framework-res:" \
       "apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

unpack() { # <zip> <dir>
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/jar" xf "$1"); fi
}
for f in "$AARS"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unpack "$f" "$d"; fi
done

GEN=$TARGET/generated-sources/r
SANE=$TARGET/aar-res                 # copies of the AARs' res/, patched for aapt(1)
rm -rf "$GEN" "$SANE"; mkdir -p "$GEN" "$SANE"
res_args=(); pkgs=()                 # first -S wins on duplicates: own resources first
for r in ${RES//:/ }; do res_args+=(-S "$r"); done
for d in "$AARS"/*/; do
  d=${d%/}; name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an AAR's classes reference <its package>.R only if its R.txt lists symbols
  if [ -n "$p" ] && [ "$p" != "$PKG" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$SANE/$name"; res_args+=(-S "$SANE/$name"); fi
done
# aapt(1) does not know aapt2's <id name=".."/> shorthand, and the framework-res.apk it compiles
# against is API 29, so attributes newer than that (android:lStar, API 31) must go.
find "$SANE" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/android:lStar/d'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TEST_MANIFEST" "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --custom-package "$PKG" --extra-packages "$extra" \
  --output-text-symbols "$TARGET" -F "$TARGET/resources.ap_"

CFG=$TARGET/generated-test-resources/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt.sh: R.java for $PKG and ${#pkgs[@]} AAR packages (${extra//:/ }); $TARGET/resources.ap_"
