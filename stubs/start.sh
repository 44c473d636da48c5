#!/usr/bin/env bash
# Starts the Xray stand-in (background) and the TeamCity stand-in host with the plug-in (foreground).
# Build first: mvn -B -q install -DskipTests. Extra -D settings (teamcity.port, teamcity.data, ...) go to the host.
# XRAY_PORT (default 8090) is the Xray stand-in's port; the plug-in's cloud client is sent there.
stubs="$(cd "$(dirname "$0")" && pwd)"
classpath() { echo "$stubs/$1/target/classes:$(cat "$stubs/$1/target/classpath.txt")"; }
xray_port="${XRAY_PORT:-8090}"
java -cp "$(classpath xray-server)" -Dxray.port="$xray_port" com.soldara.xray.standin.XrayStandInServer &
xray_pid=$!
trap 'kill "$xray_pid"' EXIT
java -cp "$(classpath teamcity-host)" -Dxray.cloud.url="http://127.0.0.1:$xray_port" "$@" jetbrains.buildServer.standin.host.Host
