#!/usr/bin/env bash
# Stand-in for a device's serial cable: socat links a pty at /dev/ttyUSB<N> to a device
# stand-in's TCP port. A process holds the pty open, so the bridge stays up while the program
# opens and closes the port.
# Usage: stubs/serial-bridge.sh N HOST PORT   (runs until killed)
n=$1 host=$2 port=$3
socat pty,raw,echo=0,link=/dev/ttyUSB$n tcp:$host:$port &
bridge=$!
trap 'kill $bridge $holder 2>/dev/null' EXIT
for _ in $(seq 50); do [ -e /dev/ttyUSB$n ] && break; sleep 0.1; done
sleep infinity < /dev/ttyUSB$n &
holder=$!
wait $bridge
