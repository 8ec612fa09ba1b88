-- Local XMPP server for runs and tests: Debian's prosody on 127.0.0.1:5222, domain localhost.
daemonize = false
pidfile = "/tmp/imm-prosody/prosody.pid"
data_path = "/tmp/imm-prosody/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true -- tests make fresh accounts (on loopback only)
modules_enabled = { "roster"; "register"; "saslauth"; "disco"; "vcard_legacy"; "ping"; "presence"; "offline"; "private"; "posix" }
modules_disabled = { "s2s"; "tls" }
log = { info = "/tmp/imm-prosody/prosody.log"; error = "/tmp/imm-prosody/prosody.err" }
VirtualHost "localhost"
