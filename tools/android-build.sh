#!/usr/bin/env bash
# Build step that Maven can't do by itself (run by pom.xml in generate-sources):
# puts the classes of the AARs (copied by maven-dependency-plugin) on the compile and test class
# paths, makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
# Arguments: the build directory, and the framework-res.apk that aapt links against.
set -euo pipefail
target=$1
framework=$2
top=$(pwd)
res_args=()
packages=()

unpack() { # an AAR, and the classes folder that its classes go to
    local aar=$1 classes=$2 dir jar
    dir=$target/aar-unpacked/${aar#$target/aars/}
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}

while IFS= read -r aar; do unpack "$aar" "$target/classes"; done < <(find "$target/aars/main" -name '*.aar' | sort)
while IFS= read -r aar; do unpack "$aar" "$target/test-classes"; done < <(find "$target/aars/test" -name '*.aar' | sort)

mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

# Robolectric reads this to find the app's compiled resources, manifest and assets.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=media.topaz.player
PROPS
