# Unpacks the AARs Maven copied (classes into target/classes) and runs Debian's aapt to make R and target/resources.ap_.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/*' -d $T/classes
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -F $T/resources.ap_
