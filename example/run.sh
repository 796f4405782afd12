#!/bin/bash
# Starts the example: PhoneModule.toCall(LOGIN_NAME, PASSWORD, PHONE_NUM, EXTRA_JSON) as the uni-app
# host calls it, under Robolectric, against the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/example.classpath)" example.CallFromJs "$@"
