# Stand-ins for the outside web services the program calls, for running and testing it here.
# This part makes the TLS material with the `openssl` command: a certificate authority of its own,
# one server certificate naming every host the stand-ins answer for, and a Java trust store
# (PKCS12, password "changeit") holding only that authority, for -Djavax.net.ssl.trustStore.
import os
import shutil
import subprocess

PASSWORD = "changeit"


def run(*cmd, cwd):
    subprocess.run(cmd, cwd=cwd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)


def make(state, hosts):
    """Makes (or keeps, when made before for the same hosts) the files in `state`; returns their paths."""
    os.makedirs(state, exist_ok=True)
    names = "\n".join(sorted(hosts))
    paths = {k: os.path.join(state, f) for k, f in
             (("ca", "ca.pem"), ("cert", "host.pem"), ("key", "host.key"), ("trust", "truststore.p12"))}
    listed = os.path.join(state, "hosts.txt")
    if all(os.path.isfile(p) for p in paths.values()) and os.path.isfile(listed):
        with open(listed, encoding="utf-8") as f:
            if f.read() == names:
                return paths
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
        "-days", "3650", "-subj", "/CN=Web stand-ins CA (loopback only)",
        "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign", cwd=state)
    run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "host.key", "-out", "host.csr",
        "-subj", "/CN=web stand-ins", cwd=state)
    with open(os.path.join(state, "host.ext"), "w", encoding="utf-8") as f:
        f.write("basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\n"
                "extendedKeyUsage=serverAuth\nsubjectAltName=" + ",".join("DNS:" + h for h in sorted(hosts)) + "\n")
    run("openssl", "x509", "-req", "-in", "host.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
        "-out", "host.pem", "-days", "800", "-sha256", "-extfile", "host.ext", cwd=state)
    if os.path.exists(paths["trust"]):
        os.remove(paths["trust"])
    keytool = shutil.which("keytool")
    if keytool:
        run(keytool, "-importcert", "-noprompt", "-alias", "web-stand-ins", "-file", "ca.pem",
            "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, cwd=state)
    else:
        # OpenSSL 3.2 and later mark the certificate as trusted for Java themselves.
        run("openssl", "pkcs12", "-export", "-nokeys", "-in", "ca.pem", "-out", "truststore.p12",
            "-passout", "pass:" + PASSWORD, "-jdktrust", "anyExtendedKeyUsage", cwd=state)
    with open(listed, "w", encoding="utf-8") as f:
        f.write(names)
    return paths
