#!/bin/sh
# Links src/main/res with the res of every unpacked AAR under target/aar (Debian's aapt against Debian's
# framework-res.apk), writes R.java for the app and for each library package that reads its own R (plus the
# packages whose R the app's files import for the app's own ids), and the binary resources target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=${1:-target}
S="-S src/main/res"
P="com.facebook:com.google.android.gms:com.roughike.bottombar"
for m in $(find "$T/aar" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && [ "$p" != ph.privivex.nce ] && P="$P:$p"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -A src/main/assets \
  --extra-packages "$P" -J "$T/generated-sources/r" -F "$T/resources.ap_"
