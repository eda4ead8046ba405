# Part of the releases-page stand-in (stubs/ReleasesStub.kt): makes its self-signed TLS certificate.
# 用法：bash stubs/make-cert.sh <输出目录>
# 生成 keystore.p12（桩服务器的私钥+证书，别名 stub）和 trust.p12（只含该证书的信任库）。
# 两个文件都已存在就跳过，重复构建不重新生成。口令都是 changeit。
set -euo pipefail

out="${1:?usage: make-cert.sh <output-dir>}"
ks="$out/keystore.p12"
ts="$out/trust.p12"
pass=changeit

if [ -s "$ks" ] && [ -s "$ts" ]; then
    exit 0
fi

# 优先用 JAVA_HOME 里的 keytool，否则用 PATH 上的。
keytool="keytool"
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
    keytool="$JAVA_HOME/bin/keytool"
fi

mkdir -p "$out"
# 先在临时目录里生成，成功后再移过去，避免留下半套文件。
tmp="$(mktemp -d "$out/.make-cert.XXXXXX")"
trap 'rm -rf "$tmp"' EXIT

# keytool 的提示信息写在 stderr；只在出错时才显示。
kt() {
    if ! "$keytool" "$@" >"$tmp/log" 2>&1; then
        cat "$tmp/log" >&2
        exit 1
    fi
}

kt -genkeypair -noprompt \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=code.example" -ext "SAN=dns:code.example,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$tmp/keystore.p12" -storepass "$pass" -keypass "$pass"

kt -exportcert -rfc -alias stub \
    -storetype PKCS12 -keystore "$tmp/keystore.p12" -storepass "$pass" -file "$tmp/stub.crt"

kt -importcert -noprompt -alias stub -file "$tmp/stub.crt" \
    -storetype PKCS12 -keystore "$tmp/trust.p12" -storepass "$pass"

mv -f "$tmp/keystore.p12" "$ks"
mv -f "$tmp/trust.p12" "$ts"
