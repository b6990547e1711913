#!/usr/bin/env bash
# Starts the stand-ins that config.xml points at, to try jModule by hand (not the real servers):
#   nagios_standin.py, for the Livestatus JSON gateway and PNP4Nagios, on 127.0.0.1:6580;
#   Apache Jena Fuseki 5.6.0 (from Maven Central) as the KB on 127.0.0.1:3030, in-memory
#   dataset /kb, Basic auth from stubs/fuseki-passwd, run folder target/fuseki.
# Ctrl-C stops both.
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:copy -Dartifact=org.apache.jena:jena-fuseki-server:5.6.0 -DoutputDirectory=target/stubs
mkdir -p target/fuseki
python3 stubs/nagios_standin.py 6580 &
trap "kill $!" EXIT
FUSEKI_BASE=target/fuseki java -jar target/stubs/jena-fuseki-server-5.6.0.jar --localhost --port 3030 \
    --passwd=stubs/fuseki-passwd --auth=basic --mem /kb
