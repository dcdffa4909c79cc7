// Stand-in for the carrier's voicemail system, which can't be had here: the MIME side of its
// message store. It builds deposited voicemails and greetings recorded by phone, and splits stored
// messages into parts for IMAP BODYSTRUCTURE and BODY[section].
package vvmstub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mime {
    private static final Pattern PARAM = Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;]*))");

    private Mime() {
    }

    /** One MIME entity of a stored message; the offsets index into data. */
    static final class Part {
        final byte[] data;
        final int start, bodyStart, end;
        final List<String[]> headers = new ArrayList<>(); // unfolded, as {name, value}
        String type = "text", subtype = "plain", encoding = "7BIT", disposition;
        final List<String[]> params = new ArrayList<>(), dispParams = new ArrayList<>();
        final List<Part> children = new ArrayList<>();

        Part(byte[] data, int start, int bodyStart, int end) {
            this.data = data;
            this.start = start;
            this.bodyStart = bodyStart;
            this.end = end;
        }

        /** The first field of that name. */
        String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) return h[1];
            }
            return null;
        }

        boolean isMultipart() {
            return type.equals("multipart") && !children.isEmpty();
        }
    }

    /** Parses data[start, end): the header ends at the first empty line (or with the data). */
    static Part parse(byte[] d, int start, int end) {
        int bodyStart = end;
        List<String> lines = new ArrayList<>();
        for (int pos = start; pos < end; ) {
            int next = indexOf(d, new byte[] {'\n'}, pos, end) + 1;
            next = next == 0 ? end : next;
            String line = new String(d, pos, next - pos, StandardCharsets.ISO_8859_1).replaceFirst("\r?\n$", "");
            pos = next;
            if (line.isEmpty()) {
                bodyStart = next;
                break;
            }
            lines.add(line);
        }
        Part p = new Part(d, start, bodyStart, end);
        for (String line : lines) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !p.headers.isEmpty()) {
                String[] last = p.headers.get(p.headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
            } else if (line.indexOf(':') > 0) {
                p.headers.add(new String[] {line.substring(0, line.indexOf(':')).trim(),
                        line.substring(line.indexOf(':') + 1).trim()});
            }
        }
        String ct = p.header("Content-Type");
        if (ct != null && parseParams(ct, p.params).indexOf('/') > 0) {
            String value = parseParams(ct, new ArrayList<String[]>()).toLowerCase(Locale.US);
            p.type = value.substring(0, value.indexOf('/')).trim();
            p.subtype = value.substring(value.indexOf('/') + 1).trim();
        }
        if (p.params.isEmpty() && p.type.equals("text")) p.params.add(new String[] {"charset", "us-ascii"});
        if (p.header("Content-Transfer-Encoding") != null) {
            p.encoding = p.header("Content-Transfer-Encoding").toUpperCase(Locale.US);
        }
        if (p.header("Content-Disposition") != null) {
            p.disposition = parseParams(p.header("Content-Disposition"), p.dispParams).trim();
        }
        for (String[] kv : p.params) {
            if (p.type.equals("multipart") && kv[0].equals("boundary")) {
                splitMultipart(p, ("--" + kv[1]).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return p;
    }

    /** Finds the delimiter lines in the body and parses each part between them. */
    private static void splitMultipart(Part p, byte[] delim) {
        int partStart = -1;
        for (int idx = p.bodyStart; (idx = indexOf(p.data, delim, idx, p.end)) >= 0; idx++) {
            if (idx != p.bodyStart && p.data[idx - 1] != '\n') continue;
            if (partStart >= 0) {
                int partEnd = idx;
                if (partEnd > partStart && p.data[partEnd - 1] == '\n') partEnd--;
                if (partEnd > partStart && p.data[partEnd - 1] == '\r') partEnd--;
                p.children.add(parse(p.data, partStart, partEnd));
            }
            int after = idx + delim.length;
            if (after + 1 < p.end && p.data[after] == '-' && p.data[after + 1] == '-') break;
            int eol = indexOf(p.data, new byte[] {'\n'}, after, p.end);
            partStart = eol < 0 ? p.end : eol + 1;
        }
    }

    /** Splits "value; k=v; k2="v 2"" into the value (returned) and its parameters. */
    private static String parseParams(String field, List<String[]> out) {
        Matcher m = PARAM.matcher(field);
        while (m.find()) {
            out.add(new String[] {m.group(1).toLowerCase(Locale.US),
                    m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim()});
        }
        return field.split(";", 2)[0];
    }

    /** IMAP BODYSTRUCTURE of a part, with extension data (MD5, disposition, language). */
    static String bodyStructure(Part p) {
        StringBuilder sb = new StringBuilder("(");
        if (p.isMultipart()) {
            for (Part c : p.children) {
                sb.append(bodyStructure(c));
            }
            sb.append(' ').append(quote(p.subtype.toUpperCase(Locale.US)));
            return sb.append(' ').append(paramList(p.params)).append(' ').append(disposition(p)).append(" NIL)").toString();
        }
        sb.append(quote(p.type.toUpperCase(Locale.US))).append(' ').append(quote(p.subtype.toUpperCase(Locale.US)))
                .append(' ').append(paramList(p.params)).append(' ').append(nstring(p.header("Content-ID")))
                .append(' ').append(nstring(p.header("Content-Description"))).append(' ').append(quote(p.encoding))
                .append(' ').append(p.end - p.bodyStart);
        if (p.type.equals("text")) {
            int lines = 0;
            for (int i = p.bodyStart; i < p.end; i++) {
                lines += p.data[i] == '\n' ? 1 : 0;
            }
            sb.append(' ').append(lines);
        }
        return sb.append(" NIL ").append(disposition(p)).append(" NIL)").toString();
    }

    private static String disposition(Part p) {
        return p.disposition == null ? "NIL"
                : "(" + quote(p.disposition.toUpperCase(Locale.US)) + " " + paramList(p.dispParams) + ")";
    }

    private static String paramList(List<String[]> params) {
        StringBuilder sb = new StringBuilder();
        for (String[] kv : params) {
            sb.append(sb.length() == 0 ? "(" : " ").append(quote(kv[0].toUpperCase(Locale.US))).append(' ').append(quote(kv[1]));
        }
        return sb.length() == 0 ? "NIL" : sb.append(')').toString();
    }

    private static String nstring(String s) {
        return s == null ? "NIL" : quote(s);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * BODY[section]: "" the whole message, HEADER, TEXT, or a part number such as 2 or 1.2 with
     * an optional .MIME. Null for a section the message does not have.
     */
    static byte[] section(Part root, String spec) {
        if (spec.isEmpty()) return Arrays.copyOfRange(root.data, root.start, root.end);
        if (spec.equals("HEADER")) return Arrays.copyOfRange(root.data, root.start, root.bodyStart);
        if (spec.equals("TEXT")) return Arrays.copyOfRange(root.data, root.bodyStart, root.end);
        Part p = root;
        String[] pieces = spec.split("\\.");
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].equals("MIME") && i == pieces.length - 1 && i > 0) {
                return Arrays.copyOfRange(p.data, p.start, p.bodyStart);
            }
            int n = pieces[i].matches("[0-9]{1,6}") ? Integer.parseInt(pieces[i]) : -1;
            if (p.isMultipart() && n >= 1 && n <= p.children.size()) {
                p = p.children.get(n - 1);
            } else if (p.isMultipart() || n != 1) {
                return null;
            }
        }
        return Arrays.copyOfRange(p.data, p.bodyStart, p.end);
    }

    /**
     * A deposited message as the system stores it: From the caller, Date, Message-Context, an
     * optional transcript part (X-Transcription-* headers), base64 audio and/or fax parts.
     */
    static byte[] voicemail(String caller, String mdn, String domain, Date date, byte[] audio,
            String transcript, byte[] fax) {
        String boundary = "vvm-" + UUID.randomUUID();
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(caller == null ? "Unknown" : caller).append('@').append(domain).append("\r\n");
        sb.append("To: ").append(mdn).append('@').append(domain).append("\r\n");
        sb.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(date)).append("\r\n");
        sb.append("Subject: ").append(audio != null ? "voice mail" : "fax").append("\r\n");
        sb.append("Message-Context: ").append(audio != null ? "voice-message" : "fax-message").append("\r\n");
        if (audio != null) sb.append("Content-Duration: ").append(amrSeconds(audio)).append("\r\n");
        if (transcript != null) sb.append("X-Transcription-State: Ready\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        if (transcript != null) {
            boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(transcript);
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Type: text/plain; charset=").append(ascii ? "us-ascii" : "utf-8").append("\r\n");
            sb.append("Content-Transfer-Encoding: ").append(ascii ? "7bit" : "8bit").append("\r\n");
            sb.append("X-Transcription-result: Successful\r\n\r\n");
            sb.append(transcript.replace("\r\n", "\n").replace("\n", "\r\n")).append("\r\n");
        }
        if (audio != null) {
            String ext = new String(audio, 0, Math.min(4, audio.length), StandardCharsets.ISO_8859_1).equals("RIFF")
                    ? "wav" : "amr";
            attachment(sb, boundary, "audio/" + ext, "voicemail." + ext, audio);
        }
        if (fax != null) attachment(sb, boundary, "application/pdf", "fax.pdf", fax);
        sb.append("--").append(boundary).append("--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A greeting as the system stores one recorded by phone: X-CNS-Greeting-Type (normal-greeting,
     * voice-signature or cli-dependent-greeting-n), Date, Content-Duration and base64 audio.
     */
    static byte[] greeting(String greetingType, String mdn, String domain, Date date, byte[] audio) {
        String boundary = "vvm-" + UUID.randomUUID();
        StringBuilder sb = new StringBuilder();
        sb.append("X-CNS-Greeting-Type: ").append(greetingType).append("\r\n");
        sb.append("From: ").append(mdn).append('@').append(domain).append("\r\n");
        sb.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(date)).append("\r\n");
        sb.append("Message-Context: x-voice-greeting-message\r\n");
        sb.append("Content-Duration: ").append(amrSeconds(audio)).append("\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        attachment(sb, boundary, "audio/amr", "greeting.amr", audio);
        sb.append("--").append(boundary).append("--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void attachment(StringBuilder sb, String boundary, String type, String name, byte[] content) {
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Type: ").append(type).append("; name=\"").append(name).append("\"\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n");
        sb.append("Content-Disposition: attachment; filename=\"").append(name).append("\"\r\n\r\n");
        sb.append(Base64.getMimeEncoder().encodeToString(content)).append("\r\n");
    }

    /** Length of an AMR-NB file in whole seconds (20 ms per frame); 0 for other formats. */
    static int amrSeconds(byte[] b) {
        if (b.length < 6 || !new String(b, 0, 6, StandardCharsets.ISO_8859_1).equals("#!AMR\n")) return 0;
        int[] frameBytes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
        int frames = 0;
        for (int i = 6; i < b.length; i += frameBytes[(b[i] >> 3) & 0x0f]) {
            frames++;
        }
        return (frames * 20 + 999) / 1000;
    }

    private static int indexOf(byte[] d, byte[] pat, int from, int to) {
        outer:
        for (int i = from; i <= to - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (d[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
