#!/usr/bin/env bash
# Makes the AARs copied by maven-dependency-plugin usable by javac/kotlinc/Robolectric.
# usage: aar-prep.sh <basedir> <builddir> <aapt2> <framework-res.apk> [the project's own R packages a:b]
#   Debian's aapt2 (package `aapt`, also ships aapt) and framework-res.apk (package `android-framework-res`,
#   API 29); both exist for amd64 and arm64.
set -euo pipefail
B=$1; T=$2; AAPT2=$3; FW=$4; EXTRA=${5:-}
AAR=$T/aar; W=$T/aapt2
mkdir -p "$W/flat" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
pkg() { grep -oE '(^|[[:space:]])package="[^"]+"' "$1" | head -1 | sed 's/.*="\(.*\)"/\1/'; }

# 1. unpack each AAR once (target/aar/main/x-1.0.aar -> target/aar/main/x-1.0/), then put its
#    classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test-only AARs)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$AAR/$scope"/*.aar; do
    [ -f "$f" ] || continue
    if [ $scope = test ] && [ -f "$AAR/main/${f##*/}" ]; then continue; fi   # test/ holds all scopes
    d=${f%.aar}
    if [ ! "$d" -nt "$f" ]; then
      rm -rf "$d"; unzip -qqo "$f" -d "$d"
      # API 29 framework has no android:lStar (API 31): declare a local attr instead. Its R.styleable
      # field keeps its name (ColorStateListItem_android_lStar), which is all that core's code uses.
      if [ -d "$d/res" ]; then
        { grep -rlZ --include='*.xml' '"android:lStar"' "$d/res" || true; } | xargs -0r sed -i \
          's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g'
      fi
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qqo "$j" -d "$out"; fi
      done
    fi
  done
done

# 2. resources: compile each AAR's res once, then link app + AARs against the API 29 framework.
#    -R overlays: later wins, so libraries first and the app last.
R=(); P=()
for d in "$AAR"/main/*/; do
  n=$(basename "$d"); P+=("$(pkg "${d}AndroidManifest.xml")")
  if [ -d "${d}res" ]; then
    z=$W/flat/$n.zip
    if [ ! "$z" -nt "$d" ]; then "$AAPT2" compile --dir "${d}res" -o "$z"; fi
    R+=(-R "$z")
  fi
done
"$AAPT2" compile --dir "$B/src/main/res" -o "$W/flat/_app.zip"
A=(); [ -d "$B/src/main/assets" ] && A=(-A "$B/src/main/assets")
GEN=$T/generated-sources/aapt; rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT2" link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  "${R[@]}" -R "$W/flat/_app.zip" "${A[@]}" --auto-add-overlay \
  --java "$GEN" -o "$T/resources.ap_" 2> >(grep -v '^warn' >&2)

# 2b. R classes of the AAR packages: instead of 50 full copies of the 2 MB app R.java (slow javac),
#     tiny classes whose nested types extend the app's (the JVM resolves static fields via superclasses)
APP=$(pkg "$B/src/main/AndroidManifest.xml"); APPR=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$APPR"
TYPES=$(grep -oE 'public static class [a-z_]+' "$APPR" | awk '{print $4}')
for p in $(printf '%s\n' "${P[@]}" ${EXTRA//:/ } | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > "$GEN/${p//.//}/R.java"
done

# 3. Robolectric finds manifest + resource apk through this file (the keys the Android Gradle plugin writes)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=$(pkg "$B/src/main/AndroidManifest.xml")
PROPS
