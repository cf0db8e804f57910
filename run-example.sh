#!/usr/bin/env bash
# Starts the stand-in ads server (stubs/) and the example app against it, for the placement given
# (sidebar when none). The stand-in stops when the window closes. Needs JAVA_HOME at a JDK 21 or newer.
set -euo pipefail
cd "$(dirname "$0")"
java="${JAVA_HOME:?set JAVA_HOME to a JDK 21 or newer}/bin/java"
port=8470
key=target/stand-in.pub

mvn -q test-compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile=target/classpath
rm -f "$key"
"$java" stubs/StandInAdsServer.java "$port" "$key" &
stand_in=$!
trap 'kill "$stand_in"' EXIT
until [ -s "$key" ]; do
    kill -0 "$stand_in" # ends the script when the stand-in could not start
    sleep 0.2
done
"$java" -Drenrotor.ads.server="http://127.0.0.1:$port" -Drenrotor.ads.serverKey="$(cat "$key")" \
    -cp "target/classes:target/test-classes:$(cat target/classpath)" com.renrotor.ads.example.ExampleApp "${1:-sidebar}"
