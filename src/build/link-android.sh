#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the AARs in target/aar on the
# class path (target/classes), links their res and the module's own with Debian's aapt so that
# each R class exists, copies the face cascade into the assets, and puts OpenCV's desktop native
# for this machine where the JVM finds it as libopencv_java4.
# Usage: link-android.sh TARGET_DIR OPENPNP_OPENCV_JAR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 openpnp=$2 framework=$3
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    case "$(basename "$aar")" in
      opencv-*) unzip -q -o "$dir/classes.jar" 'org/opencv/android/*' -d "$target/classes" ;;
      *) unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" ;;
    esac
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads ids only in their older form, <item type="id" .../>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p "$target/assets" "$target/generated-sources/r" "$target/natives"
cp src/main/assets/* "$target/assets/"
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt2.xml "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/facecd.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

case "$(uname -m)" in
  x86_64) arch=x86_64 ;;
  aarch64|arm64) arch=ARMv8 ;;
  *) echo "no OpenCV desktop native for $(uname -m)" >&2; exit 1 ;;
esac
unzip -q -o -j "$openpnp" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$target/natives"
mv -f "$target/natives/libopencv_java490.so" "$target/natives/libopencv_java4.so"

# Test photos (scikit-image's astronaut.png, a colour face, and camera.png, a grey one), too large
# to commit: taken once from Debian's python3-skimage package, without installing it.
faces=${HOME}/.cache/facecd-faces
if [ ! -f "$faces/astronaut.png" ] || [ ! -f "$faces/camera.png" ]; then
  mkdir -p "$faces"
  (cd "$faces" && apt-get download -q python3-skimage >/dev/null \
    && dpkg-deb --fsys-tarfile python3-skimage_*.deb | tar -x --strip-components=7 \
      ./usr/lib/python3/dist-packages/skimage/data/astronaut.png ./usr/lib/python3/dist-packages/skimage/data/camera.png \
    && rm -f python3-skimage_*.deb)
fi
mkdir -p "$target/test-faces" && cp "$faces"/*.png "$target/test-faces/"
