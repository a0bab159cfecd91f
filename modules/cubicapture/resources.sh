#!/usr/bin/env bash
# Makes R.java and the resource apk from src/main/res and the libraries' res/ with Debian's aapt,
# tells Robolectric where they are, and builds the native libraries of src/main/cpp for this
# machine. Arguments: the project root, the unpacked AARs (android-deps), the target folder.
set -euo pipefail
root=$1 aars=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk

# aapt2 wrote the libraries' values; Debian's aapt needs three rewrites of them.
rm -rf "$target/libres" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/libres" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# The app's assets are its own and its libraries' together.
cp -r "$root/src/main/assets" "$target/assets"
for dir in "$aars"/*/assets; do [ -d "$dir" ] && cp -r "$dir"/. "$target/assets"; done
res_args=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$target/libres/$name"
  find "$target/libres/$name" -path '*/values*/*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e 's|<attr name="android:lStar"/>||g' {} +
  res_args+=(-S "$target/libres/$name")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -A "$target/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=cubi.casa.cubicapture
PROPS

cmake -S "$root/src/main/cpp" -B "$target/native-build" -DCMAKE_BUILD_TYPE=Release \
  -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$target/native" > /dev/null
cmake --build "$target/native-build" > /dev/null
