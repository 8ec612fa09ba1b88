#!/bin/bash
# Starts the local XMPP server (prosody) in the background on 127.0.0.1:5222 for the domain localhost,
# with the accounts alice, bob and carol @localhost (password: secret).
set -e
cd "$(dirname "$0")"
mkdir -p /tmp/imm-prosody/data
# A copy the prosody user can read wherever the checkout lies.
CFG=/tmp/imm-prosody/prosody.cfg.lua
cp prosody.cfg.lua $CFG
chown -R prosody /tmp/imm-prosody 2>/dev/null || true
if [ -f /tmp/imm-prosody/prosody.pid ] && kill -0 "$(cat /tmp/imm-prosody/prosody.pid)" 2>/dev/null; then
  echo "prosody already running"
else
  if [ "$(id -u)" = 0 ]; then
    su -s /bin/sh prosody -c "prosody --config '$CFG'" >/tmp/imm-prosody/stdout 2>&1 &
  else
    prosody --config "$CFG" >/tmp/imm-prosody/stdout 2>&1 &
  fi
fi
for u in alice bob carol; do
  prosodyctl --config "$CFG" register $u localhost secret >/dev/null 2>&1 || true
done
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo "prosody listening on 127.0.0.1:5222"; exit 0; }
  sleep 0.2
done
echo "prosody did not start"; cat /tmp/imm-prosody/stdout /tmp/imm-prosody/prosody.err 2>/dev/null; exit 1
