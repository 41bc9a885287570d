#!/bin/bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources):
#  1. unzip every AAR copied by maven-dependency-plugin into target/aar/<file>/
#  2. merge each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes)
#  3. link app res + all library res with Debian's aapt -> target/generated-sources/r/**/R.java + target/resources.ap_
#  4. write Robolectric's com/android/tools/test_config.properties into target/test-classes
# usage: scripts/android.sh <basedir> <builddir>
set -euo pipefail
BASE=$(readlink -f "${1:-.}"); OUT=$(readlink -f "${2:-$BASE/target}")
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "missing $FW: apt-get install aapt android-framework-res" >&2; exit 1; }
AAR=$OUT/aar; GEN=$OUT/generated-sources/r; APK=$OUT/resources.ap_
mkdir -p "$AAR" "$GEN" "$OUT/classes" "$OUT/test-classes"

explode() { # $1 = dir of .aar files, $2 = classes destination
  local f d
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$AAR/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      # old aapt (v1) fixes, on the unpacked copy only:
      #  - <id name="x"/> (aapt2 syntax)                       -> <item type="id" name="x"/>
      #  - <attr format=".." name="android:x"/> in a styleable -> <attr name="android:x"/> ("already defined")
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
        #  - forward references "@id/x" to ids declared later (aapt2 allows) -> "@+id/x" (aapt v1: "No resource found")
        find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      fi
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$2" -x 'META-INF/*'
      # Kotlin finds top-level functions (coil.load, material-dialogs extensions, core-ktx) only through
      # META-INF/*.kotlin_module; names collide across AARs (core_release.kotlin_module...), so keep each under a unique name
      local m
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        mkdir -p "$2/META-INF"; unzip -p "$j" "$m" > "$2/META-INF/$(basename "$d")-$(basename "$j" .jar)-$(basename "$m")"
      done
    done
  done
}
explode "$OUT/aar-files" "$OUT/classes"
explode "$OUT/aar-test-files" "$OUT/test-classes"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
# -S order = priority (first wins): app first, then libraries; aar-order.txt (groupId.artifactId per line, dependents first) if present
libs=()
if [ -f "$BASE/aar-order.txt" ]; then
  while read -r a; do [ -z "$a" ] || [[ $a == \#* ]] && continue; for f in "$OUT"/aar-files/"$a"-[0-9]*.aar; do [ -e "$f" ] && libs+=("$AAR/$(basename "$f" .aar)"); done; done < "$BASE/aar-order.txt"
fi
for f in "$OUT"/aar-files/*.aar; do d=$AAR/$(basename "$f" .aar); [[ " ${libs[*]-} " == *" $d "* ]] || libs+=("$d"); done
# aar-nores.txt: groupId.artifactId of AARs whose classes are used but whose res/ must not be linked (e.g. legacy support-compat,
# whose attrs clash with androidx.core: 'Attribute "fontStyle" already defined with incompatible format')
nores=" $( [ -f "$BASE/aar-nores.txt" ] && grep -v '^#' "$BASE/aar-nores.txt" | tr '\n' ' ' || true) "
args=(); pkgs=()
for d in "${libs[@]}"; do
  a=$(basename "$d" | sed -E 's/-[0-9][^-]*(-[a-z0-9]+)?$//')
  [[ "$nores" == *" $a "* ]] && continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
done
# extra-packages.txt: more packages that need a copy of the app's R (e.g. other modules' R imported by app code)
[ -f "$BASE/extra-packages.txt" ] && while read -r p; do [ -n "$p" ] && [[ $p != \#* ]] && pkgs+=("$p"); done < "$BASE/extra-packages.txt"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${args[@]}" "${ASSETS[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOP
android_resource_apk=$APK
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOP
echo "android.sh: ${#libs[@]} AARs, $(find "$GEN" -name R.java | wc -l) R.java, $(du -sh "$GEN" | cut -f1) of R sources, $APK"
