/*
 * Answers RouterApi in tests from in-memory profile and user tables, with one daemon thread per
 * connection. Commands after login run under the instance lock, so every connection and the test
 * hooks see the same tables. Unlike a RouterOS device, nothing is saved: the tables live only as
 * long as this object. failUserAddAfter and customerLogin are test hooks with no API command
 * behind them.
 */
package id.hotspot.app;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a MikroTik router's RouterOS API (a device, not rebuilt here). It listens on
 * 127.0.0.1, speaks the API's length-prefixed words and sentences, and keeps its state in memory:
 * /login, /system/identity/print, /ip/hotspot/user/profile/print and /add, /ip/hotspot/user/print and
 * /add, /quit (answered with !fatal). Anything else, and any command before login, gets !trap.
 * A hotspot customer logging in with a voucher is {@link #customerLogin}.
 * Run on its own: java -cp target/test-classes id.hotspot.app.MikrotikStandIn PORT [IDENTITY USER PASSWORD]
 */
public final class MikrotikStandIn implements Closeable {
    private final ServerSocket server;
    private final String identity;
    private final String username;
    private final String password;
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, Long> uptimes = new LinkedHashMap<>();
    private int nextId = 1;
    private int addsBeforeFailure = -1;

    /** Port 0 takes a free port; see {@link #port()}. */
    public MikrotikStandIn(int port, String identity, String username, String password) throws IOException {
        this.identity = identity;
        this.username = username;
        this.password = password;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Map<String, String> fallback = new LinkedHashMap<>();
        fallback.put(".id", "*0");
        fallback.put("name", "default");
        profiles.put("default", fallback);
        daemon(this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized List<Map<String, String>> profiles() {
        return rows(profiles, null);
    }

    public synchronized List<Map<String, String>> users() {
        return rows(users, null);
    }

    /** A customer logs in on the hotspot with a voucher and stays online for some seconds. */
    public synchronized boolean customerLogin(String name, String secret, long seconds) {
        Map<String, String> user = users.get(name);
        if (user == null || !secret.equals(user.get("password"))) return false;
        uptimes.merge(name, seconds, Long::sum);
        user.put("uptime", uptime(uptimes.get(name)));
        return true;
    }

    /** After this many more hotspot users are added, each further add is refused (a failing router). */
    public synchronized void failUserAddAfter(int successes) {
        addsBeforeFailure = successes;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "mikrotik-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            boolean loggedIn = false;
            while (true) {
                List<String> sentence = readSentence(in);
                if (sentence.isEmpty()) continue;
                String command = sentence.get(0);
                Map<String, String> words = attributes(sentence);
                if (command.equals("/login")) {
                    loggedIn = username.equals(words.get("name")) && password.equals(words.get("password"));
                    if (loggedIn) write(out, "!done");
                    else trap(out, "invalid user name or password (6)");
                } else if (!loggedIn) {
                    trap(out, "not logged in");
                } else if (command.equals("/quit")) {
                    write(out, "!fatal", "=message=session terminated on request");
                    return;
                } else {
                    synchronized (this) {
                        answer(out, command, words);
                    }
                }
                out.flush();
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    private void answer(DataOutputStream out, String command, Map<String, String> words) throws IOException {
        String name = words.getOrDefault("name", "");
        switch (command) {
            case "/system/identity/print":
                write(out, "!re", "=name=" + identity);
                write(out, "!done");
                break;
            case "/ip/hotspot/user/profile/print":
                reply(out, rows(profiles, words.get(".proplist")));
                break;
            case "/ip/hotspot/user/print":
                reply(out, rows(users, words.get(".proplist")));
                break;
            case "/ip/hotspot/user/profile/add":
                if (name.isEmpty()) trap(out, "failure: profile name must be set");
                else if (profiles.containsKey(name)) trap(out, "failure: profile with the same name already exists");
                else add(out, profiles, words);
                break;
            case "/ip/hotspot/user/add":
                if (name.isEmpty()) trap(out, "failure: user name must be set");
                else if (users.containsKey(name)) trap(out, "failure: already have user with this name");
                else if (!profiles.containsKey(words.getOrDefault("profile", "default"))) trap(out, "input does not match any value of profile");
                else if (addsBeforeFailure == 0) trap(out, "failure: router could not save the user");
                else {
                    if (addsBeforeFailure > 0) addsBeforeFailure--;
                    words.putIfAbsent("profile", "default");
                    words.put("uptime", "0s");
                    add(out, users, words);
                }
                break;
            default:
                trap(out, "no such command");
        }
    }

    private void add(DataOutputStream out, Map<String, Map<String, String>> table, Map<String, String> words) throws IOException {
        String id = "*" + Integer.toHexString(nextId++).toUpperCase();
        Map<String, String> row = new LinkedHashMap<>();
        row.put(".id", id);
        row.putAll(words);
        table.put(words.get("name"), row);
        write(out, "!done", "=ret=" + id);
    }

    private static List<Map<String, String>> rows(Map<String, Map<String, String>> table, String proplist) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : table.values()) {
            Map<String, String> copy = new LinkedHashMap<>(row);
            if (proplist != null) copy.keySet().retainAll(Arrays.asList(proplist.split(",")));
            rows.add(copy);
        }
        return rows;
    }

    private static void reply(DataOutputStream out, List<Map<String, String>> rows) throws IOException {
        for (Map<String, String> row : rows) {
            List<String> sentence = new ArrayList<>();
            sentence.add("!re");
            row.forEach((key, value) -> sentence.add("=" + key + "=" + value));
            write(out, sentence.toArray(new String[0]));
        }
        write(out, "!done");
    }

    private static void trap(DataOutputStream out, String message) throws IOException {
        write(out, "!trap", "=message=" + message);
        write(out, "!done");
    }

    /** RouterOS shows uptime as weeks, days, hours, minutes and seconds: 3725 s is "1h2m5s". */
    private static String uptime(long seconds) {
        if (seconds == 0) return "0s";
        long[] sizes = {604800, 86400, 3600, 60, 1};
        String units = "wdhms";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            if (seconds >= sizes[i]) text.append(seconds / sizes[i]).append(units.charAt(i));
            seconds %= sizes[i];
        }
        return text.toString();
    }

    /**
     * Only words of the form =key=value are read, so query words starting with ? and a .tag word
     * have no effect in this stub. RouterOS filters print results by query words and echoes a
     * command's .tag in each of its replies.
     */
    private static Map<String, String> attributes(List<String> sentence) {
        Map<String, String> words = new LinkedHashMap<>();
        for (String word : sentence.subList(1, sentence.size())) {
            int split = word.indexOf('=', 1);
            if (word.startsWith("=") && split > 0) words.put(word.substring(1, split), word.substring(split + 1));
        }
        return words;
    }

    private static List<String> readSentence(DataInputStream in) throws IOException {
        List<String> sentence = new ArrayList<>();
        while (true) {
            int first = in.read();
            if (first < 0) throw new EOFException();
            int length;
            if (first < 0x80) length = first;
            else if (first < 0xC0) length = ((first & 0x3F) << 8) | in.readUnsignedByte();
            else if (first < 0xE0) length = ((first & 0x1F) << 16) | in.readUnsignedShort();
            else if (first < 0xF0) length = ((first & 0x0F) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
            else length = in.readInt();
            if (length == 0) return sentence;
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            sentence.add(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private static void write(DataOutputStream out, String... words) throws IOException {
        for (String word : words) {
            byte[] bytes = word.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            int length = bytes.length;
            if (length < 0x80) out.writeByte(length);
            else if (length < 0x4000) out.writeShort(0x8000 | length);
            else if (length < 0x200000) { out.writeByte((length >>> 16) | 0xC0); out.writeShort(length); }
            else out.writeInt(0xE0000000 | length);
            out.write(bytes);
        }
        out.writeByte(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8728;
        String identity = args.length > 1 ? args[1] : "MikroTik";
        String user = args.length > 2 ? args[2] : "admin";
        String secret = args.length > 3 ? args[3] : "admin";
        MikrotikStandIn router = new MikrotikStandIn(port, identity, user, secret);
        System.out.println("RouterOS API stand-in on 127.0.0.1:" + router.port() + ", account " + user + " / " + secret);
        Thread.currentThread().join();
    }
}
