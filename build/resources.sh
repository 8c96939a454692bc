#!/bin/sh
# Unpacks the AAR dependencies, puts their classes on the compile path and builds R and the resource table with aapt.
# With "assets" as second argument it only packs the resource table again, with the assets made since.
set -e
T=${1:-target}
if [ "$2" != assets ]; then
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo "../../aar-files/$n.aar")
  [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -qo "../aar/$n/classes.jar" -x 'META-INF/*')
done
# aapt 1 reads no <id> tags, and material's time picker layouts need constraintlayout's attributes
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values/values.xml 2>/dev/null || true
rm -f $(grep -l constraint $T/aar/material/res/layout*/*.xml) $T/aar/material/res/layout*/material_clock* $T/aar/material/res/layout*/material_time*
fi
S=""; for d in $T/aar/*/res; do [ -d "$d" ] && S="$S -S $d"; done
P=$(cat $T/aar/*/AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2 | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$P"
