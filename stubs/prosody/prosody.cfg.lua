-- Stand-in for the push server, which can't be had: Debian's prosody with this config.
-- XMPP on 127.0.0.1:6000, domain app-host.example, in-band registration for the devices,
-- plain auth without TLS; data in the folder ENV_CAGR_PUSH_DATA names (a temp folder).
-- The sender (stubs/server/standin/PushSender.java) is the admin below; it sends to every
-- online device through mod_announce. Run in the foreground (prosody -F) by
-- stubs/server/standin/PushServer.java.
run_as_root = true
data_path = ENV_CAGR_PUSH_DATA
certificates = ENV_CAGR_PUSH_DATA
interfaces = { "127.0.0.1" }
c2s_ports = { 6000 }
modules_enabled = { "roster", "saslauth", "disco", "register", "announce" }
modules_disabled = { "s2s", "offline" }
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
admins = { "push-console@app-host.example" }
log = { info = "*console" }

VirtualHost "app-host.example"
