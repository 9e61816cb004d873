#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources), run after
# maven-dependency-plugin copied every AAR of the dependency tree to $TARGET/aar-files/.
#  0. unpacks each AAR to $TARGET/aar/<groupId>.<artifactId>-<version>/ and rewrites the few
#     aapt2-only forms in its res/ that aapt v1 rejects
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#     target/classes (javac, kotlinc and surefire all have that directory on their class path)
#  2. runs aapt v1 over the app's res/ plus every AAR's res/ -> R.java for the app package and
#     for every library package (--extra-packages), and resources.ap_ (binary resources +
#     compiled manifest) for Robolectric; compiles the R classes into target/classes
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the test
#     class path to find the manifest and the resource apk
# Steps 0-2 are skipped when their inputs did not change (warm build: well under a second).
# Environment (set in the pom): BASEDIR, TARGET, FRAMEWORK_RES; optional AAPT, JAVAC.
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${FRAMEWORK_RES:?}"
AAPT=${AAPT:-aapt}
JAVAC=${JAVAC:-javac}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
AAR_FILES="$TARGET/aar-files"
AAR_DIR="$TARGET/aar"
CLASSES="$TARGET/classes"
OUT="$TARGET/android"
GEN="$TARGET/generated-sources/r"
TEST_CFG_DIR="$TARGET/generated-test-resources/android/com/android/tools"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "framework resources not found: $FRAMEWORK_RES" >&2; exit 1; }
mkdir -p "$CLASSES" "$OUT" "$AAR_DIR" "$TEST_CFG_DIR"
shopt -s nullglob

# The set of AARs changed (version bump, dependency added or removed)? Start from scratch.
# target/classes is compiled only later in the build, so wiping it here is safe.
fingerprint=$(cd "$AAR_FILES" && ls -l *.aar 2>/dev/null | awk '{print $5, $NF}')
if [ "$fingerprint" != "$(cat "$OUT/aar.fingerprint" 2>/dev/null)" ]; then
  rm -rf "$AAR_DIR" "$CLASSES" "$OUT/resources.ap_"
  mkdir -p "$CLASSES" "$AAR_DIR"
  printf '%s\n' "$fingerprint" > "$OUT/aar.fingerprint"
fi

# 0 + 1. unpack each AAR once, unzip its classes into target/classes
for f in "$AAR_FILES"/*.aar; do
  d="$AAR_DIR/$(basename "$f" .aar)"
  [ -f "$d/.done" ] && continue
  rm -rf "$d" && mkdir -p "$d"
  unzip -qq -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'assets/*' 'jni/*' -d "$d" 2>/dev/null || true
  # AAR res/ is written for aapt2; rewrite the forms aapt v1 rejects:
  #  values: <attr format="dimension" name="android:translationZ"/> -> <attr name="android:translationZ"/>
  #          <id name="x"/>                                         -> <item type="id" name="x"/>
  #  others: forward reference "@id/x" (declared further down)      -> "@+id/x"
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue   # e.g. the empty root AAR of a Kotlin-multiplatform module
    # exit code 11 = "nothing matched the exclusion" (jar without MANIFEST.MF)
    unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$CLASSES" 2>/dev/null || [ $? -eq 11 ]
  done
  touch "$d/.done"
done

# 2. aapt, only when the app's manifest/res/assets or the AAR set changed
res_args=()
pkgs=()
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res_args+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | sed 's/package="\(.*\)"/\1/')
extra=$(printf "%s\n" "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
lib_assets=()   # AARs may ship assets/ too
for d in "$AAR_DIR"/*/assets; do lib_assets+=(-A "$d"); done

apk="$OUT/resources.ap_"
stale=false
[ -f "$apk" ] && [ -f "$CLASSES/.r-compiled" ] || stale=true
if ! $stale && [ -n "$(find "$MANIFEST" "$APP_RES" "${asset_args[@]:1}" "$FRAMEWORK_RES" -newer "$apk" -print -quit)" ]; then
  stale=true
fi
if $stale; then
  rm -rf "$GEN" && mkdir -p "$GEN"
  # --non-constant-id: R fields not final (AGP 8's default too), so javac/kotlinc do not inline
  # ids into classes that maven-compiler-plugin would not recompile when resources change
  "$AAPT" package -f -m --auto-add-overlay --no-crunch --non-constant-id \
    -M "$MANIFEST" \
    -S "$APP_RES" "${res_args[@]}" \
    "${asset_args[@]}" "${lib_assets[@]}" \
    -I "$FRAMEWORK_RES" \
    -J "$GEN" \
    ${extra:+--extra-packages "$extra"} \
    -F "$apk.tmp"
  mv "$apk.tmp" "$apk"
  # R classes are compiled here, not by the Maven compilers: ~27 x 2 MB of R.java would cost
  # javac ~10 s on every build; here only when resources change.
  find "$GEN" -name R.java > "$OUT/r-sources.txt"
  "$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$CLASSES" @"$OUT/r-sources.txt"
  touch "$CLASSES/.r-compiled"
fi

# 3. Robolectric's build-system API: RobolectricTestRunner reads /com/android/tools/test_config.properties
#    from the test class path; its DefaultManifestFactory (4.18) uses exactly these three keys.
#    Binary resources mode (the default) loads the app's resources from android_resource_apk.
cat > "$TEST_CFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$apk
android_custom_package=$app_pkg
EOF
