/*
 * Part of the SIP stand-ins in stubs/ (the pjsua2 binding and the call centre's SIP server, neither
 * of which can be had here): one plain SIP text message over UDP, parsed and built. No SDP, no
 * transaction layer.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SipMessage {
    /**
     * Accepts only the plain sip: scheme with an optional user, a host made of letters, digits,
     * dots and hyphens, and an optional port. Unlike SIP, which allows them, sips: URIs, bracketed
     * IPv6 hosts and URI parameters such as ;transport=udp are refused.
     */
    private static final Pattern URI = Pattern.compile("^sip:(?:([^@:;<>\\s]+)@)?([A-Za-z0-9.\\-]+)(?::(\\d+))?$");

    public final String startLine;
    private final List<String[]> headers = new ArrayList<>();
    public String body = "";
    public InetSocketAddress source;

    public SipMessage(String startLine) {
        this.startLine = startLine;
    }

    public static SipMessage request(String method, String uri) {
        return new SipMessage(method + " " + uri + " SIP/2.0");
    }

    public SipMessage header(String name, Object value) {
        headers.add(new String[]{name, String.valueOf(value)});
        return this;
    }

    /** The first header of that name, or "" */
    public String header(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return "";
    }

    public boolean isRequest() {
        return !startLine.startsWith("SIP/2.0");
    }

    public String method() {
        return isRequest() ? startLine.split(" ")[0] : header("CSeq").split(" ")[1];
    }

    public String requestUri() {
        return startLine.split(" ")[1];
    }

    public int code() {
        return Integer.parseInt(startLine.split(" ")[1]);
    }

    public String reason() {
        String[] parts = startLine.split(" ", 3);
        return parts.length > 2 ? parts[2] : "";
    }

    public int cseq() {
        return Integer.parseInt(header("CSeq").split(" ")[0].trim());
    }

    public String callId() {
        return header("Call-ID");
    }

    /** A response to this request, with its Via, From, To, Call-ID and CSeq. */
    public SipMessage response(int code, String reason) {
        SipMessage res = new SipMessage("SIP/2.0 " + code + " " + reason);
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"}) {
            res.header(name, header(name));
        }
        return res;
    }

    /** Adds a tag to the To header of a response that has none. */
    public SipMessage toTag(String tag) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase("To") && tag(h[1]).isEmpty()) {
                h[1] = h[1] + ";tag=" + tag;
            }
        }
        return this;
    }

    public byte[] bytes() {
        StringBuilder text = new StringBuilder(startLine).append("\r\n");
        for (String[] h : headers) {
            text.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        text.append("Content-Length: ").append(content.length).append("\r\n\r\n").append(body);
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    public void send(DatagramSocket socket, InetSocketAddress to) throws IOException {
        byte[] data = bytes();
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /**
     * Each line is split into one header at its first colon. Unlike SIP, folded continuation lines
     * and compact header names (such as i for Call-ID) are not recognised, so header lookups match
     * only full names. Content-Length is dropped here, and bytes writes it again from the body.
     */
    public static SipMessage parse(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        String[] lines = head.split("\r\n");
        SipMessage msg = new SipMessage(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                msg.header(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        msg.body = split < 0 ? "" : text.substring(split + 4);
        msg.source = (InetSocketAddress) packet.getSocketAddress();
        return msg;
    }

    /**
     * The parts of "sip:user@host[:port]" (user may be required) as {user, host, port}; anything
     * else is refused.
     */
    public static String[] parseUri(String uri, boolean userRequired) throws Exception {
        Matcher m = URI.matcher(uri == null ? "" : uri.trim());
        if (!m.matches() || (userRequired && m.group(1) == null)) {
            throw new Exception("Invalid URI: " + uri);
        }
        return new String[]{m.group(1) == null ? "" : m.group(1), m.group(2), m.group(3) == null ? "5060" : m.group(3)};
    }

    public static InetSocketAddress address(String[] uriParts) {
        return new InetSocketAddress(uriParts[1], Integer.parseInt(uriParts[2]));
    }

    /** The URI inside a From, To or Contact value: "<sip:a@b>;tag=x" gives "sip:a@b". */
    public static String uriOf(String value) {
        int lt = value.indexOf('<');
        if (lt >= 0) {
            return value.substring(lt + 1, value.indexOf('>', lt));
        }
        int semi = value.indexOf(';');
        return (semi < 0 ? value : value.substring(0, semi)).trim();
    }

    public static String userOf(String uri) {
        int colon = uri.indexOf(':'), at = uri.indexOf('@');
        return at < 0 ? "" : uri.substring(colon + 1, at);
    }

    public static String tag(String value) {
        int i = value.indexOf(";tag=");
        return i < 0 ? "" : value.substring(i + 5).split(";")[0];
    }

    /** A quoted parameter of an authentication header, e.g. nonce="abc". */
    public static String param(String value, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(value);
        return m.find() ? m.group(1) : "";
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digest answer (RFC 2617, no qop) to a challenge for this method and URI. */
    public static String digest(String user, String realm, String password, String nonce, String method, String uri) {
        return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
    }
}
