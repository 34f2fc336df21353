#!/usr/bin/env bash
# Called by Maven (generate-sources): unzips each AAR that maven-dependency-plugin copied to $1,
# puts its classes in $2 and makes R (into $3) and target/resources.ap_ with Debian's aapt.
set -euo pipefail
aars=$1 classes=$2 generated=$3
mkdir -p "$classes" "$generated"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=${packages[*]}
aapt package -f -m --auto-add-overlay --custom-package themes.beautiful --extra-packages "${extra// /:}" \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$generated" -F target/resources.ap_
