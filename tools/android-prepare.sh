#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every aar dependency to target/aar-files/main (compile/runtime scope) and
# target/aar-files/test (test scope).
#  1. unpacks them to target/aars/<name>/ and puts their classes.jar (and libs/*.jar) on the
#     classpath by unzipping them into target/classes (main) and target/test-classes (test);
#  2. compiles the app's res/ together with every library res/ using Debian's aapt (aapt1),
#     writing R.java for the app package and every library package to target/generated-sources/r
#     and the binary resource table to target/android/resources.ap_ (read by Robolectric through
#     com/android/tools/test_config.properties).
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
AARS=$BUILD/aars
TEST_AARS=$BUILD/test-aars
GEN=$BUILD/generated-sources/r
OUT=$BUILD/android

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "ERROR: needs Debian packages aapt, android-framework-res and unzip" \
       "(apt-get install -y aapt android-framework-res unzip)" >&2
  exit 1
fi

unpack_aars() { # $1 = dir with *.aar, $2 = dir to unpack into (one subdir per aar)
  local a
  rm -rf "$2" && mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    unzip -qo "$a" -d "$2/$(basename "$a" .aar)"
  done
}

unpack_classes() { # $1 = dir of unpacked aars, $2 = class output dir
  local d j
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF" # only *.version / MANIFEST.MF; resources plugin runs later
}

unpack_aars "$BUILD/aar-files/main" "$AARS"
unpack_aars "$BUILD/aar-files/test" "$TEST_AARS"
unpack_classes "$AARS" "$BUILD/classes"
unpack_classes "$TEST_AARS" "$BUILD/test-classes"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
res_args=(-S "$APP_RES" -S "$BASEDIR/stubs/res")
pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    res_args+=(-S "${d}res")
  fi
  [ -f "${d}AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()
if [ -d "$BASEDIR/src/main/assets" ]; then asset_args=(-A "$BASEDIR/src/main/assets"); fi

rm -rf "$GEN" && mkdir -p "$GEN" "$OUT"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
# aapt also writes a Manifest.java (custom <permission>s) into every package; the app keeps its
# own hand-written com/norsalia/norsalia_android/Manifest.java, so drop the generated ones.
find "$GEN" -name Manifest.java -delete
echo "android-prepare: $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
