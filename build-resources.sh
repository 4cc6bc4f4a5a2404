#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path, and compiles the app's resources with theirs by Debian's aapt into R
# classes (target/generated-sources/r) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
classes=target/classes
mkdir -p "$classes" target/test-classes/com/android/tools target/generated-sources/r
resources=(-S src/main/res)
packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    if [[ $aar == target/aar/test/* ]]; then
        [[ -e target/aar/main/$name.aar ]] && continue
        classes=target/test-classes
    fi
    dir=target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [[ -e $jar ]]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [[ -n $(ls -A "$dir/res" 2>/dev/null) ]]; then
        resources+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        # androidx/cardview/R.java is the project's own file.
        if [[ $package != androidx.cardview ]]; then packages+=("$package"); fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.sydalor.vendorbarcode
EOF
