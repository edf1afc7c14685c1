#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the library AARs' classes onto the class
# path (compile ones into target/classes, test-only ones into target/test-classes), then makes R
# classes and the resource apk with aapt from the app's res, assets and every library's res, and
# writes the test_config.properties that Robolectric reads.
set -euo pipefail
base="$1"
framework="$2"
target="$base/target"
work="$target/aar"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

res_args=()
packages=()
unpack() {  # $1 = aar, $2 = classes dir
    local aar="$1" dest="$2" name dir
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$dest" || true; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

compile_aars=$(read_list "$work/compile.txt" | tr '\n' ' ')
for aar in $compile_aars; do unpack "$aar" "$target/classes"; done
for aar in $(read_list "$work/test.txt"); do
    case " $compile_aars " in *" $aar "*) ;; *) unpack "$aar" "$target/test-classes" ;; esac
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" --output-text-symbols "$target/aar" \
    -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.raltatia.ui
PROPS
