#!/bin/bash
# Puts the AARs' classes on the class path and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt, so that each library gets its R class. Run by Maven: aapt.sh <capacitor src/main>
set -e
cap=$1 t=target
mkdir -p $t/classes $t/aar-res $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  n=$(basename $aar .aar) d=$t/aar-res/$n
  rm -rf $d && mkdir -p $d
  unzip -qo $aar classes.jar 'res/*' AndroidManifest.xml R.txt -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  # aapt1 knows no <id name=".."/>: it reads <item type="id" name=".."/>
  [ -d $d/res ] && res+=(-S $d/res) && find $d/res -path '*/values*/*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android \
  --extra-packages $extra -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cn.calrevel.app
P
