#!/usr/bin/env bash
# Test network for the scan, made of network namespaces only: a "pc" namespace joined by a
# bridge to three device namespaces on 10.77.0.0/24, a device stand-in (DeviceStandIn.java) in
# each, and a serial bridge at /dev/ttyUSB5 to the first. Runs the given command inside the "pc"
# namespace, then takes everything down. Nothing leaves these namespaces. Run as root.
# Usage: stubs/devices-netns.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
pc=cm$$pc
devices=(
    "name=Alpha model=KS-100 firmware=1.4.2 version=1.1.0.7 port=3000"
    "name=Beta model=KS-50 firmware=0.9.1 version=1.1.0.5 port=3001"
    "name=Gamma model=KS-200 firmware=2.0.3 version=1.2.1.7 port=4000"
)
names=()
down() {
    for ns in "${names[@]}"; do
        ip netns pids "$ns" 2>/dev/null | xargs -r kill 2>/dev/null
    done
    sleep 0.5
    for ns in "${names[@]}"; do
        ip netns pids "$ns" 2>/dev/null | xargs -r kill -9 2>/dev/null
        ip netns del "$ns" 2>/dev/null
    done
}
trap down EXIT

ip netns add "$pc" && names+=("$pc") || exit 1
ip -n "$pc" link set lo up
ip -n "$pc" link add br0 type bridge
ip -n "$pc" addr add 10.77.0.1/24 brd + dev br0
ip -n "$pc" link set br0 up
for i in "${!devices[@]}"; do
    dev=cm$$d$i
    ip netns add "$dev" && names+=("$dev")
    ip -n "$dev" link set lo up
    ip link add eth0 netns "$dev" type veth peer name v$i netns "$pc"
    ip -n "$dev" addr add 10.77.0.$((i + 2))/24 brd + dev eth0
    ip -n "$dev" link set eth0 up
    ip -n "$pc" link set v$i master br0 up
    ip netns exec "$dev" java "$here/DeviceStandIn.java" ${devices[$i]} >&2 &
done
for port in 10.77.0.2/3000 10.77.0.3/3001 10.77.0.4/61898; do
    for _ in $(seq 100); do
        ip netns exec "$pc" bash -c ": > /dev/tcp/$port" 2>/dev/null && break
        sleep 0.2
    done
done
ip netns exec "$pc" "$here/serial-bridge.sh" 5 10.77.0.2 3000 >&2 &
for _ in $(seq 50); do [ -e /dev/ttyUSB5 ] && break; sleep 0.1; done

ip netns exec "$pc" "$@"
