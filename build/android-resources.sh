#!/bin/bash
# Unpacks the AARs that copy-dependencies left in $1 into target/classes, then runs Debian's aapt
# once over the app's and every library's resources: the R class of each package (compiled into
# target/classes) and target/resources.ap_, the resources apk that Robolectric loads.
# Usage: build/android-resources.sh <aar dir> <android-all jar>
set -euo pipefail
aars=$1 android_jar=$2
out=target/android classes=target/classes
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$(cd "$aars" && ls -l; md5sum ../../src/main/AndroidManifest.xml; find ../../src/main/res -type f -exec md5sum {} + 2>/dev/null)
[[ -f $out/stamp && $(cat "$out/stamp") == "$stamp" && -f target/resources.ap_ ]] && exit 0
rm -rf "$out" && mkdir -p "$out/aar" "$out/r" "$classes"
packages=() res_dirs=()
for aar in "$aars"/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -q -o "$jar" -d "$classes"; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [[ -d $dir/res ]]; then
        # aapt v1 with the API-29 framework rejects the <id name=""/> shorthand and android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done
app_res=()
[[ -d src/main/res ]] && app_res=(-S src/main/res)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${app_res[@]}" "${res_dirs[@]}" --extra-packages "$extra" -J "$out/r" -F target/resources.ap_
find "$out/r" -name '*.java' > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$classes" -cp "$android_jar" @"$out/r-sources.txt"
echo "$stamp" > "$out/stamp"
