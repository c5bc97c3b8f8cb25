#!/usr/bin/env bash
# Runs the example host (ExampleHost) against the stand-ins: builds, then calls the extension's
# functions named on the command line, e.g.  example/run.sh init zone-1 setCountry US load presentAd
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec stubs/with-standins.sh java -Drobolectric.usePreinstrumentedJars=false \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standins/truststore.jks \
  -Djavax.net.ssl.trustStorePassword=changeit -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  com.tordetec.example.ExampleHost "$@"
