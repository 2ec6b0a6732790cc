#!/usr/bin/env bash
# Starts the backend stand-in, the virtual card reader and the program; this terminal then places
# and lifts tags. Arguments: the backend's accounts as email:password:First:Last.
cd "$(dirname "$0")/.." || exit 2
. stubs/env.sh
mvn -q -B package -DskipTests || exit 1
JVM="-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/backend.p12 -Djavax.net.ssl.trustStorePassword=changeit"
CP="target/classes:target/lib/*"
java $JVM -cp "$CP" standin.BackendStandIn "${@:-user@example.com:password:Test:User}" &
backend=$!
trap 'kill $backend $app 2>/dev/null; [ -n "$PCSCD_STARTED" ] && pkill -x pcscd' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.5; done
java $JVM -cp "$CP" com.pelranix.Main &
app=$!
java -cp "$CP" standin.TagStandIn
