#!/usr/bin/env bash
# Android build step run by Maven (exec-maven-plugin, phase generate-sources).
#
# Inputs (absolute paths, passed by pom.xml):
#   $1 build dir (target)   $2 app package   $3 AndroidManifest.xml   $4 app res dir   $5 framework-res.apk
#   $6 build-excludes.txt   $7 a folder of extra sources to compile, or nothing
#
# Expects maven-dependency-plugin:copy-dependencies to have put the AAR files in
#   target/aars/main-files/*.aar and target/aars/test-files/*.aar
#
# Does:
#   1. unpacks every AAR to target/aars/<scope>/<name>/ and extracts its classes.jar (+ libs/*.jar)
#      into target/classes, the one directory Maven puts on both the compile and the test class path
#   2. runs aapt over src/main/res + every AndroidX/library AAR's res/ (app first), with
#      --extra-packages for every AAR's package (+ the packages the code imports R from):
#      R.java -> target/generated-sources/r, resources apk -> target/android/resources.ap_
#   3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
#   4. lays out target/included-src: symlinks to the Kotlin files of src/main/java and stubs/src,
#      less those that build-excludes.txt names (files that don't compile yet); the same for the
#      tests of src/test/java and the device stand-ins of stubs/devices in target/included-test
set -euo pipefail

TARGET=$1; APP_PKG=$2; MANIFEST=$3; APP_RES=$4; FRAMEWORK_APK=$5; EXCLUDES=$6; EXTRA_SRC=${7:-}
BASEDIR=$(cd "$(dirname "$0")/.." && pwd)

AARS="$TARGET/aars"
CLASSES="$TARGET/classes"
TEST_CLASSES="$TARGET/test-classes"
R_DIR="$TARGET/generated-sources/r"
OUT_DIR="$TARGET/android"
ASSETS="$(dirname "$MANIFEST")/assets"
# packages whose R the app's code imports besides its own
EXTRA_R_PACKAGES="one.seagull.app com.hbb20"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_APK" ] || { echo "$FRAMEWORK_APK missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES" "$TEST_CLASSES" "$R_DIR" "$OUT_DIR"

if command -v unzip >/dev/null; then
  extract() { unzip -qo "$1" -d "$2"; }
else
  extract() { (cd "$2" && jar xf "$1"); }
fi

# aapt v1 is stricter than the aapt2 that built these AARs: drop the format of android: attrs in
# <declare-styleable>, rewrite <id name="x"/> as <item type="id" name="x"/>, and declare forward "@id/x"
fixup_res() {
  local f
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | while IFS= read -r -d '' f; do
    if grep -q 'name="android:[^"]*" format=\|format="[^"]*" name="android:\|<id ' "$f"; then
      sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g
                 s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g
                 s#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    fi
  done
  grep -rlZ --include='*.xml' '"@id/' "$1/res" | grep -zv '/values' | xargs -0 -r sed -i 's#"@id/#"@+id/#g' || true
}

unpack_scope() {   # $1 = main|test, $2 = where the classes go
  local scope=$1 dest=$2 aar name dir jar
  shopt -s nullglob
  for dir in "$AARS/$scope"/*/; do
    [ -f "$AARS/$scope-files/$(basename "$dir").aar" ] || rm -rf "$dir"
  done
  for aar in "$AARS/$scope-files"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$AARS/$scope/$name"
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      extract "$aar" "$dir"
      fixup_res "$dir"
      touch "$dir/.unpacked"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      extract "$jar" "$dest"
    done
  done
  shopt -u nullglob
}

unpack_scope main "$CLASSES"
unpack_scope test "$CLASSES"
chmod -R u+rwX,go+rX "$CLASSES" "$TEST_CLASSES" "$AARS"

# ---- aapt ------------------------------------------------------------------
# The old android.support / android.arch AARs (used inside facebook-core and appsflyer) bring classes
# only: their resources would clash with AndroidX's, and nothing here inflates them.
res_args=(-S "$APP_RES")
pkgs=($EXTRA_R_PACKAGES)
shopt -s nullglob
for dir in "$AARS"/main/*/; do
  case $(basename "$dir") in com.android.support.*|android.arch.*) continue;; esac
  [ -d "$dir/res" ] && res_args+=(-S "${dir}res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
shopt -u nullglob
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$R_DIR"; mkdir -p "$R_DIR"
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
for dir in "$AARS"/main/*/assets; do [ -d "$dir" ] && asset_args+=(-A "$dir"); done   # e.g. robototextview's fonts

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_APK" \
  -J "$R_DIR" \
  ${extra:+--extra-packages "$extra"} \
  -F "$OUT_DIR/resources.ap_"

# ---- Robolectric (binary resources) -----------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT_DIR/resources.ap_
android_custom_package=$APP_PKG
EOP

# ---- sources to compile -------------------------------------------------------
# build-excludes.txt: one glob a line (relative to the project root; * also crosses /), # starts a
# comment, a line starting with ! takes files back in; the last line that matches a file decides
SRC_OUT="$TARGET/included-src"
rm -rf "$SRC_OUT" "$TARGET/included-test"; mkdir -p "$SRC_OUT" "$TARGET/included-test"
patterns=()
while IFS= read -r line; do
  line=${line%%#*}; line=$(echo "$line" | xargs)
  [ -n "$line" ] && patterns+=("$line")
done < "$EXCLUDES"
included=0; excluded=0
cd "$BASEDIR"
while IFS= read -r f; do
  skip=
  for p in "${patterns[@]}"; do
    # shellcheck disable=SC2053
    if [[ $p == !* ]]; then [[ $f == ${p#!} ]] && skip=
    elif [[ $f == $p ]]; then skip=1; fi
  done
  if [ -n "$skip" ]; then excluded=$((excluded + 1)); continue; fi
  out=$SRC_OUT; [[ $f == src/test/* || $f == stubs/devices/* ]] && out=$TARGET/included-test
  mkdir -p "$out/$(dirname "$f")"
  ln -s "$BASEDIR/$f" "$out/$f"
  included=$((included + 1))
done < <(find src/main/java stubs/src stubs/devices src/test/java -name '*.kt' 2>/dev/null | sort)
[ -n "$EXTRA_SRC" ] && ln -s "$EXTRA_SRC" "$SRC_OUT/extra"
echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs, $(echo "$extra" | tr ':' '\n' | grep -c .) R packages, $included sources in the build, $excluded left out"
