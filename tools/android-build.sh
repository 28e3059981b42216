#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and runs Debian's aapt over the app's and the libraries'
# res, writing R and the resource apk that Robolectric reads. Called by pom.xml at generate-sources.
set -euo pipefail
base=$1
t=$base/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for scope in compile runtime test; do
    [ -d "$t/aars/$scope" ] || continue
    # the androidx ones last, without the android.support classes that they repeat
    for name in $(ls "$t/aars/$scope" | grep -v '^androidx\.'; ls "$t/aars/$scope" | grep '^androidx\.'); do
        f=$t/aars/$scope/$name
        name=${name%.aar}
        d=$t/aar/$name
        unzip -qq -o "$f" -d "$d"
        out=$t/classes exclude=()
        [ "$scope" = test ] && out=$t/test-classes
        [[ $name == androidx.* ]] && exclude=(-x 'android/support/*')
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$out" "${exclude[@]}"; fi
        done
        [[ $scope == test || $name == androidx.* ]] && continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calbelio.decency
PROPS
