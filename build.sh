#!/usr/bin/env bash
# Called by pom.xml once deps.txt's libraries are in target/lib and target/testlib: unpacks them
# where kotlinc and surefire find their classes, links the app's and the libraries' resources
# with aapt into target/resources.ap_ (read by Robolectric), and compiles the libraries' R classes
# beside the hand-written R.java.
set -e
shopt -s nullglob
cd target
mkdir -p aar classes test-classes/com/android/tools
res= pkgs=
for f in lib/* testlib/*; do
  out=classes; [[ $f == testlib/* ]] && out=test-classes
  case $f in
    *.jar) unzip -qo $f -d $out ;;
    *.aar)
      d=aar/${f#*/}; d=${d%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $out
      for j in $d/libs/*.jar; do unzip -qo $j -d $out; done
      if [ -s $d/R.txt ] && [ $out = classes ]; then
        # aapt v1 reads neither <id name=…/> nor the API 31 attribute android:lStar
        find $d/res -path '*/values*/*.xml' -exec \
          sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
      fi ;;
  esac
done
rm -rf r; mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  -F resources.ap_ -J r --extra-packages ${pkgs#:}
rm -r r/app
javac -nowarn -d classes $(find r -name '*.java') ../src/main/java/app/zaldetec/android/R.java
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
