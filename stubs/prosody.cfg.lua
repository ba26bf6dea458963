-- Stand-in for the push server's XMPP side: Debian's prosody on loopback (prosody --config stubs/prosody.cfg.lua)
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
s2s_ports = { }
run_as_root = true
certificates = "/tmp/lbs-prosody"
data_path = "/tmp/lbs-prosody"
pidfile = "/tmp/lbs-prosody/prosody.pid"
log = { info = "/tmp/lbs-prosody/prosody.log" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "posix" }
VirtualHost "localhost"
