#!/usr/bin/env bash
# Stand-in for the MinIO server: starts S3Proxy with its in-memory store (stubs/s3proxy.conf),
# runs the command given as arguments, then stops the server and exits with that command's status.
set -u
cd "$(dirname "$0")/.."
jar=target/s3proxy-4.1.0-jar-with-dependencies.jar
if [ ! -f "$jar" ]; then
    mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:4.1.0:jar:jar-with-dependencies -DoutputDirectory=target || exit 1
fi
java -jar "$jar" --properties stubs/s3proxy.conf > target/s3proxy.log 2>&1 &
server=$!
for _ in $(seq 60); do
    (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null && break
    kill -0 "$server" 2>/dev/null || { cat target/s3proxy.log; exit 1; }
    sleep 1
done
"$@"
status=$?
kill "$server"
wait "$server" 2>/dev/null
exit $status
