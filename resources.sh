#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (packages aapt, android-framework-res) together with
# the support library AARs that Maven copied to target/aar: writes R.java, the resource package that
# Robolectric loads, and unpacks each AAR's classes.jar onto the classpath.
set -euo pipefail
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/aar/x
libres=() packages=()
for aar in $T/aar/*.aar; do
    dir=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # The support library is the app's; the other AARs (androidx.test) serve the tests only.
    case $package in
        android.support.*)
            [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $T/classes
            [ -d "$dir/res" ] && libres+=(-S "$dir/res") && packages+=("$package") ;;
        *)
            [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $T/test-classes ;;
    esac
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${libres[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.VALLELIA.JennieSoloMp3
PROPS
