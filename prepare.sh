#!/usr/bin/env bash
# Maven runs this before compiling: it fetches Apache Cordova Android 9.1.0 from the npm registry
# (its framework/src is compiled with the app) and packs the app's manifest, resources and
# assets with Debian's aapt into target/app.ap_, which Robolectric reads.
set -eu
cd "$(dirname "$0")"
if [ ! -d target/cordova/package/framework/src ]; then
  mkdir -p target/cordova
  (cd target/cordova && npm pack --silent cordova-android@9.1.0 > /dev/null && tar xzf cordova-android-9.1.0.tgz)
fi
rm -rf target/assets && mkdir -p target/assets
cp -r src/main/assets/. target/assets/
cp target/cordova/package/bin/templates/project/assets/www/cordova.js target/assets/www/
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
