#!/usr/bin/env bash
# Maven puts no AAR on a class path. "main": unpack the app's AARs, put their classes into
# target/classes, and make R and the resource file with Debian's aapt. "test": put the test-only
# AARs' classes into target/test-classes and write the config Robolectric reads.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ "$1" = main ]; then
    rm -rf $T/aar $T/generated-sources/r
    mkdir -p $T/aar $T/classes $T/generated-sources/r
    for f in $T/aar-files/main/*.aar; do
        d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    done
    for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
    done
    # aapt1 reads neither <id name=".."/> nor the API 31 attr android:lStar.
    find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
    RES=(); PKGS=
    # test-only resources (the colour state list the inflater test reads) go into the same file
    [ -d src/test/res ] && RES+=(-S src/test/res)
    for d in $T/aar/*; do
        [ -d "$d/res" ] || continue
        RES+=(-S "$d/res")
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
        -S src/main/res "${RES[@]}" -A src/main/assets --extra-packages "${PKGS#:}" \
        -J $T/generated-sources/r -F $T/resources.ap_
else
    mkdir -p $T/test-classes/com/android/tools $T/aar-test
    for f in $T/aar-files/test/*.aar; do
        [ -f "$f" ] || continue
        d=$T/aar-test/$(basename "$f" .aar); unzip -qo "$f" classes.jar -d "$d"
        unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
    done
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.daldelix.mahjongai.third\n' \
        "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
fi
