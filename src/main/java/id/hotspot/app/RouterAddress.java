/*
 * Splits a typed router address into a host and port. It rejects URLs, paths and whitespace, and
 * accepts bracketed or bare IPv6, IPv4 or hostnames. The port defaults to 8729 when tls is set and
 * 8728 otherwise. Instances come only from parse, so each holds a checked pair.
 */
package id.hotspot.app;

public final class RouterAddress {
    private final String host;
    private final int port;

    private RouterAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }

    public static RouterAddress parse(String raw, boolean tls) {
        String value = raw.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Isi alamat MikroTik.");
        if (value.matches(".*[\\s/@?#\\\\].*") || value.contains("://")) {
            throw new IllegalArgumentException("Gunakan IP atau hostname:port, tanpa https:// atau alamat halaman web.");
        }

        String host;
        String portText = null;
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            // A value below 2 covers a missing "]" (-1) and an empty "[]", so "[]:80" fails here.
            if (close < 2) throw new IllegalArgumentException("Format IPv6: [alamat]:port.");
            host = value.substring(1, close);
            String rest = value.substring(close + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) throw new IllegalArgumentException("Format alamat tidak benar.");
                portText = rest.substring(1);
            }
            if (!host.contains(":") || !host.matches("[0-9a-fA-F:.]+")) {
                throw new IllegalArgumentException("Alamat IPv6 tidak benar.");
            }
        } else {
            long colons = value.chars().filter(c -> c == ':').count();
            // More than one colon without brackets is read as a bare IPv6 address with no port, so
            // "fe80::1" keeps the default port.
            if (colons > 1) {
                if (!value.matches("[0-9a-fA-F:.]+")) {
                    throw new IllegalArgumentException("Format IPv6: [alamat]:port.");
                }
                host = value;
            } else if (colons == 1) {
                int colon = value.indexOf(':');
                host = value.substring(0, colon);
                portText = value.substring(colon + 1);
            } else {
                host = value;
            }
            // This check applies only to the non-IPv6 forms; ":8728" leaves an empty host and
            // fails.
            if (colons <= 1 && (host.isEmpty() || !host.matches("[A-Za-z0-9][A-Za-z0-9._-]*"))) {
                throw new IllegalArgumentException("IP atau hostname tidak benar.");
            }
        }

        int port = tls ? 8729 : 8728;
        if (portText != null) {
            // At most five digits are allowed before parseInt, so parsing cannot overflow; "99999"
            // passes here and then fails the range check.
            if (!portText.matches("[0-9]{1,5}")) {
                throw new IllegalArgumentException("Isi port 1–65535 setelah tanda titik dua.");
            }
            port = Integer.parseInt(portText);
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Port harus 1–65535.");
            }
        }
        return new RouterAddress(host, port);
    }
}
