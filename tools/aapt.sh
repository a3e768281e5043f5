#!/bin/sh
# Run by Maven in generate-sources, from the project's root, after the AARs are copied to
# target/aar. Puts each AAR's classes into target/classes, makes R and the resource APK with
# Debian's aapt, and tells Robolectric where the manifest and the APK are.
set -e
root=$(pwd)
out=$root/target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/android" "$out/classes/com/android/tools"
res=""
packages=""
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name=...> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$out/generated-sources/r" -F "$out/android/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)
cat > "$out/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/android/resources.ap_
android_custom_package=cn.com.meldanix.inbao
END
