#!/usr/bin/env bash
# Starts one applet in IcedTea-Web (javaws): applets/run.sh NAME, NAME one of applets/*.jnlp without
# ".jnlp". Builds the jar, signs it with a key made here once, writes the build folder as the JNLP's
# codebase, and runs javaws from the checkout (data/, pics/) with the stand-in server of stubs/ as
# its HTTP proxy and the sound device stand-in. BUILD_DIR (default target) and PORT (8089) may be set.
set -e
cd "$(dirname "$0")/.."
B=$(realpath -m "${BUILD_DIR:-target}") P=${PORT:-8089}
mvn -q -DbuildDir="$B" compile
jar cf "$B/applets.jar" -C "$B/classes" .
[ -f "$B/applets.p12" ] || keytool -genkeypair -alias applets -keyalg RSA -dname CN=local -validity 3650 \
	-keystore "$B/applets.p12" -storepass applets -keypass applets
jarsigner -keystore "$B/applets.p12" -storepass applets "$B/applets.jar" applets
sed "s|@CODEBASE@|file://$B/|" "applets/$1.jnlp" > "$B/$1.jnlp"
mkdir -p "$B/itw/icedtea-web"	# javaws' own settings: its proxy setting, not http.proxyHost, decides
printf 'deployment.proxy.type=1\ndeployment.proxy.http.host=127.0.0.1\ndeployment.proxy.http.port=%s\n' $P \
	> "$B/itw/icedtea-web/deployment.properties"
java stubs/StubServer.java $P & S=$!
trap 'kill $S' EXIT
until (: </dev/tcp/127.0.0.1/$P) 2>/dev/null; do kill -0 $S; sleep 0.2; done
XDG_CONFIG_HOME="$B/itw" ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asoundrc \
	javaws -Xnofork -Xtrustall "$B/$1.jnlp"
