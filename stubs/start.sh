#!/bin/bash
# Stand-in start: runs the program with its stand-ins (gateway, virtual reader and card, wmic, and a
# virtual desktop with a tray when there is no display). From the repo root, after `mvn -q package`:
#   stubs/start.sh [work folder, default work/]     (gateway port: $GATEWAY_PORT, default 8089)
# The card lies on the reader while <work>/card.json exists (format: stubs/VirtualReaderProvider.java).
set -e
repo=$(cd "$(dirname "$0")/.." && pwd)
work=$(mkdir -p "${1:-$repo/work}" && cd "${1:-$repo/work}" && pwd)
port=${GATEWAY_PORT:-8089}
cp="$repo/target/CISAReaderApp.jar:$repo/target/test-classes"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
	Xvfb :99 >/dev/null 2>&1 & pids+=($!)
	export DISPLAY=:99
	sleep 1
	trayer >/dev/null 2>&1 & pids+=($!)
fi
[ -f "$work/config.properties" ] ||
	sed "s#^AEROCloudURI=.*#AEROCloudURI=http://127.0.0.1:$port#" "$repo/src/main/resources/config.properties" >"$work/config.properties"
mkdir -p "$work/gateway"
[ -f "$work/gateway/gateway.json" ] || cat >"$work/gateway/gateway.json" <<'JSON'
{"minVersion": "2.1",
 "activationCodes": {"123456": {"PODSN": "POD0001", "DEVICENAME": "Front desk", "IDS2P": "S2P01"}},
 "errors": {},
 "cards": {}}
JSON
java -cp "$cp" stubs.Gateway "$port" "$work/gateway" >"$work/gateway/stdout.log" 2>&1 & pids+=($!)
until (: >"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 "${pids[-1]}" || exit 1; sleep 0.2; done
cd "$work"
PATH="$repo/stubs:$PATH" java -Djava.security.properties="$repo/stubs/virtual-reader.security" \
	-Djavax.smartcardio.TerminalFactory.DefaultType=Virtual -Dvirtual.card="$work/card.json" \
	-cp "$cp" com.lormeza.cisa.card.Start
