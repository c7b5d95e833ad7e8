#!/usr/bin/env bash
# Build step run by Maven in target/: unpacks the support libraries' AARs (Maven puts none on a
# class path) and compiles the app's resources with theirs through Debian's aapt, giving R.java
# for each package and the resource package that Robolectric loads.
set -euo pipefail
base=$1 frameworkres=$2
res=()
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    case $aar in */androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "../$jar"); fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$frameworkres" -J generated-sources/r -F app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.torlaro.cryptoticker\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
