#!/bin/bash
# Unzips the support AARs' classes into target/classes and makes R (for the app and each library package)
# and target/resources.ap_ (for Robolectric) with Debian's aapt.
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes
args=() pkgs=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aar/$(basename $aar .aar)
  mkdir -p $d && unzip -qo $aar -d $d
  # an AAR with no classes of its own (support-v4) leaves unzip nothing to extract: exit 11
  [ -f $d/classes.jar ] && { unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  [ -d $d/res ] && args+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -n "$p" ] && pkgs+=($p)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ -A src/main/assets
