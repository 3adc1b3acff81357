#!/usr/bin/env bash
# Installs what the build needs: Debian's aapt, its framework-res.apk and unzip, and Capacitor
# from npm (package-lock.json).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res unzip
fi
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
