# Fetches the AARs alone (their POMs don't resolve), unpacks them and makes R and app.ap_.
set -e
cd target
mkdir -p x r
c=1.7.7
a() { echo "<a><groupId>androidx.$1</groupId><artifactId>$2</artifactId><version>$3</version><type>aar</type></a>"; }
[ -d aar ] || { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
  echo '<configuration><outputDirectory>aar</outputDirectory><artifactItems>'
  a activity activity 1.9.3; a activity activity-compose 1.9.3; a compose.material3 material3-android 1.3.1
  a compose.material material-ripple-android $c; a core core 1.13.1; a core core-ktx 1.13.1; a arch.core core-runtime 2.2.0
  a customview customview-poolingcontainer 1.0.0; a emoji2 emoji2 1.3.0; a savedstate savedstate 1.2.1; a test monitor 1.8.0
  for n in animation animation-core; do a compose.animation $n-android $c; done
  for n in foundation foundation-layout; do a compose.foundation $n-android $c; done
  for n in runtime runtime-saveable; do a compose.runtime $n-android $c; done
  for n in ui ui-geometry ui-graphics ui-text ui-unit ui-util; do a compose.ui $n-android $c; done
  for n in runtime runtime-compose viewmodel; do a lifecycle lifecycle-$n-android 2.8.7; done
  a lifecycle lifecycle-viewmodel-savedstate 2.8.7
  echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > aar.xml && mvn -B -q -f aar.xml dependency:copy
S=; P=
for f in aar/*.aar; do
  d=x/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && S="$S -S $d/res" && find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -J r -F app.ap_ --extra-packages ${P#:}
javac -d classes $(find r -name R.java)
