#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar (classes onto the class paths) and
# links their resources with the app's through Debian's aapt: R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for scope in compile runtime test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    for aar in target/aar/"$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir=target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ "$scope" != test ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
