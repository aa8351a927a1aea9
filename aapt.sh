#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# (transitive) to target/aar (compile/runtime scope) and target/aar-test (test scope).
# 1) Maven puts no AAR on a class path: unzip each AAR and its classes.jar into target/classes
#    (or target/test-classes), which javac and surefire already have on their class paths.
# 2) aapt: R.java for the app package and every AAR package, and the resources APK for Robolectric.
set -e
cd "$(dirname "$0")/target"
RES="" PKGS=""
for a in aar/*.aar aar-test/*.aar; do
  [ -f "$a" ] || continue  # an empty folder leaves the glob unexpanded
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  case $a in aar-test/*) unzip -qo "$d/classes.jar" -d test-classes; continue;; esac
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $RES -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
