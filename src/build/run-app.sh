#!/usr/bin/env bash
# Starts the shop's stand-ins on loopback (mosquitto on 1883, stubs/server's file server and POS web service on
# 18080) and runs the app in its host, Robolectric, through GoMenuLauncher for LAUNCH_SECONDS (default 30).
# Screens are printed and saved as PNGs under target/screens.
set -euo pipefail
cd "$(dirname "$0")/../.."
mosquitto -c stubs/mosquitto.conf >/dev/null 2>&1 & broker=$!
java stubs/server/shopserver/ShopServer.java stubs/shop 18080 > target-shop.log 2>&1 & shop=$!
trap 'kill $broker $shop 2>/dev/null || true; wait 2>/dev/null || true' EXIT
for i in $(seq 100); do (echo >/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.1; done
mvn -B -ntp test -Dtest=GoMenuLauncher -Dsurefire.failIfNoSpecifiedTests=false
