#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources, after the AARs
# are copied to target/aars and target/test-aars):
#  - unpacks each AAR beside itself and puts each AAR's classes.jar into target/classes (test AARs into target/test-classes);
#  - pins aapt's ids to those of the given R.java with a public.xml made from it;
#  - compiles the manifest and the app's and libraries' res with Debian's aapt into target/app.ap_,
#    and generates the libraries' R classes (the app's own R.java is the given one);
#  - tells Robolectric where the manifest and compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/public-res/values $T/generated-sources/aapt

for aar in $T/aars/*.aar $T/test-aars/*.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in $T/aars/*/classes.jar; do unzip -qo "$jar" -d $T/classes; done
for jar in $T/test-aars/*/classes.jar; do unzip -qo "$jar" -d $T/test-classes; done
# Debian's framework-res is API 29: the libraries' API 31 values (dynamic colours) can't resolve.
rm -rf $T/aars/*/res/*-v31
# aapt 1 predates three forms of the libraries' values: <id name="x"/>, a format given to an
# android: attribute inside a declare-styleable, and a fraction written as a <dimen>.
find $T/aars/*/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +

# R.java's "public static final class TYPE" and "public static int NAME = ID;" lines become
# <public/> entries; a style's dots are underscores in R.
awk 'BEGIN { print "<resources>" }
     /static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;/, "", id)
         if (type == "style") gsub(/_/, ".", name)
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id }
     END { print "</resources>" }' src/main/java/com/cyvovik/bydautolock/R.java \
    > $T/public-res/values/public.xml

# aapt 1 also wants an id declared before a layout refers to it with @id; declare them all.
{ echo "<resources>"
  grep -rhoE '@\+id/\w+' src/main/res $T/aars/*/res | sort -u | sed 's|@+id/\(.*\)|  <item type="id" name="\1"/>|'
  echo "</resources>"; } > $T/public-res/values/ids.xml

# core's styleables name android:lStar (API 31): a one-attribute framework extension holds it at
# its platform id.
mkdir -p $T/lstar/res/values
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/values.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

res=(-S src/main/res -S $T/public-res)
packages=()
for dir in $T/aars/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -d "$dir/res" ] && packages+=("$pkg")
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK -I $T/lstar.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J $T/generated-sources/aapt -F $T/app.ap_
rm -f $T/generated-sources/aapt/com/cyvovik/bydautolock/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.cyvovik.bydautolock
PROPS
