#!/usr/bin/env bash
# Unpacks the AARs, links the resources into target/res.apk and makes the stub's keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/gen $T/lstar && mkdir -p $T/aar $T/gen $T/lstar/res/values $T/classes
res=() pkgs=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    [ -d "$d/res" ] || continue
    # aapt v1 does not know aapt2's <id name="…"/> shorthand.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# framework-res lacks android:lStar, which androidx.core uses.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk -J $T/gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/res.apk 2> >(grep -v 'beyond type entryCount' >&2)
# The committed R.java stays the app's R class.
rm $T/gen/com/qualevel/cyberchat/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
rm -f $T/stub.jks
keytool -genkeypair -keystore $T/stub.jks -storetype JKS -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -dname CN=atlas-server.example -ext SAN=dns:atlas-server.example -validity 3650 2>/dev/null
