/*
 * Answers CONNECT for the two Google host names by ending TLS itself with a locally loaded
 * certificate, instead of opening a tunnel to the named host as an HTTP proxy does. Every response
 * closes the connection after one request, and every status other than 200 goes out with the
 * reason "Error".
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN, not the real services: replaces Google Translate (https://translate.google.com), Google search's
 * spelling suggestions (https://www.google.com/search?...&output=xml) and the spelltran service
 * (/spelltran/translate) for SRT Translator, which reaches it through its own proxy setting (HTTP type).
 * It is an HTTP proxy on 127.0.0.1 that answers CONNECT to the two Google names itself, with the self-signed
 * certificate in stubs/google.p12. Translation is done by Debian's apertium, spelling by Debian's hunspell.
 * Run: java stubs/java/stubs/ServiceStandIn.java PORT stubs/google.p12 (stubs/start does it)
 */
public class ServiceStandIn
{
    /** spelltran is paid: unpaid, it answers a registration link. Only tests set this. */
    public static volatile boolean paid = false;
    static final String REGISTRATION_ID = "47509a7d3492b86717fb349ec0333184";
    private final ServerSocket server;
    private final SSLContext ssl;

    public ServiceStandIn(int port, File keyStore) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore))
        {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
                catch (IOException e)
                {
                    // Closed
                }
            }
        }).start();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        server.close();
    }

    public static void main(String[] args) throws Exception
    {
        ServiceStandIn standIn = new ServiceStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Service stand-in listening on 127.0.0.1:" + standIn.port());
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (request[0].equals("CONNECT"))
            {
                String host = request[1].split(":")[0];
                if (!host.equals("translate.google.com") && !host.equals("www.google.com"))
                {
                    respond(s.getOutputStream(), 502, "text/plain", "Only translate.google.com and www.google.com are served here");
                    return;
                }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                s.getOutputStream().flush();
                try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, 443, true))
                {
                    tls.setUseClientMode(false);
                    InputStream tlsIn = tls.getInputStream();
                    String[] inner = readLine(tlsIn).split(" ");
                    Map<String, String> innerHeaders = readHeaders(tlsIn);
                    answer(inner[0], host + inner[1], body(tlsIn, innerHeaders), tls.getOutputStream());
                }
            }
            else
                answer(request[0], request[1].startsWith("/") ? headers.get("host") + request[1] : request[1].replaceFirst("^https?://", ""), body(in, headers), s.getOutputStream()); // Straight, or through the proxy (absolute URI)
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // target: host and path, as in translate.google.com/ or 127.0.0.1:8080/spelltran/translate
    private void answer(String method, String target, byte[] body, OutputStream out) throws Exception
    {
        String path = target.contains("/") ? target.substring(target.indexOf('/')) : "/";
        if (target.startsWith("translate.google.com"))
        {
            Map<String, String> form = form(new String(body, UTF_8));
            String[] pair = form.get("langpair").split("\\|");
            String corrected = spell(form.get("text"), pair[0]);
            String translation = translate(corrected, pair[0], pair[1]);
            if (translation == null)
                respond(out, 400, "text/plain", "Language pair not served: " + form.get("langpair"));
            else
                respond(out, 200, "text/html; charset=UTF-8", "<html><body><div id=\"spelling-correction\">"
                    + (corrected.equals(form.get("text")) ? "" : "Did you mean: " + escape(corrected))
                    + "</div><span id=\"result_box\">" + escape(translation) + "</span>"
                    + "<script>setTimeout(function() {}, 600000);</script></body></html>"); // One pending timer, as on the real page
        }
        else if (target.startsWith("www.google.com") && path.startsWith("/search"))
        {
            Map<String, String> query = form(path.substring(path.indexOf('?') + 1));
            String corrected = spell(query.get("q"), query.get("hl"));
            respond(out, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GSP>"
                + (corrected.equals(query.get("q")) ? "" : "<Spelling><suggestion>" + escape(corrected) + "</suggestion></Spelling>") + "</GSP>");
        }
        else if (path.equals("/spelltran/translate") && method.equals("POST"))
            respond(out, 200, "text/plain; charset=UTF-8", spelltran(new String(body, UTF_8), target.substring(0, target.indexOf('/'))));
        else if (path.startsWith("/spelltran/register"))
            respond(out, 200, "text/html; charset=UTF-8", "<html><body>spelltran registration (stand-in): no payment is taken here.</body></html>");
        else
            respond(out, 404, "text/plain", "Not served by the stand-in: " + method + " " + target);
    }

    // Form fields srclng, trglng and one text per subtitle; one answer line per text
    private String spelltran(String body, String host) throws Exception
    {
        if (!paid)
            return "http://" + host + "/spelltran/register?id=" + REGISTRATION_ID + "\n";
        Map<String, String> languages = form(body);
        StringBuilder answer = new StringBuilder();
        for (String field : body.split("&"))
            if (field.startsWith("text="))
            {
                Matcher m = Pattern.compile("^((?:\\u266a |<[biu]>)*)(.*?)((?:</[biu]>| \\u266a)*)$", Pattern.DOTALL).matcher(URLDecoder.decode(field.substring(5), "UTF-8")); // Tags and music kept around the text
                m.matches();
                String translation = translate(spell(m.group(2), languages.get("srclng")), languages.get("srclng"), languages.get("trglng"));
                answer.append(m.group(1)).append(translation == null ? m.group(2) : translation.replace("\n", " ")).append(m.group(3)).append("\n");
            }
        return answer.toString();
    }

    /** Each misspelled word becomes hunspell's first suggestion; text without a dictionary passes unchanged. */
    static String spell(String text, String lang) throws Exception
    {
        File[] dictionaries = new File("/usr/share/hunspell").listFiles((dir, name) -> name.startsWith(lang + "_") && name.endsWith(".dic"));
        if (dictionaries == null || dictionaries.length == 0)
            return text;
        Arrays.sort(dictionaries);
        String dictionary = dictionaries[0].getPath().replaceFirst("\\.dic$", "");
        String checked = run("^" + text.replace("\n", " ") + "\n", "hunspell", "-a", "-d", dictionary);
        for (String line : checked.split("\n"))
        {
            Matcher m = Pattern.compile("^& (\\S+) \\d+ \\d+: ([^,]+)").matcher(line);
            if (m.find())
                text = text.replaceAll("(?<!\\p{L})" + Pattern.quote(m.group(1)) + "(?!\\p{L})", Matcher.quoteReplacement(m.group(2)));
        }
        return text;
    }

    /** apertium's translation, or null when it has no such pair. */
    static String translate(String text, String src, String trg) throws Exception
    {
        String pair = new Locale(src).getISO3Language() + "-" + new Locale(trg).getISO3Language();
        String translation = run(text, "apertium", "-u", pair);
        return translation == null ? null : translation.trim();
    }

    // Output of a command fed with input, or null when it fails
    private static String run(String input, String... command) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("LC_ALL", "C.UTF-8");
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        try (OutputStream stdin = process.getOutputStream())
        {
            stdin.write(input.getBytes(UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        return process.waitFor() == 0 ? output : null;
    }

    // URL-encoded form or query fields
    private static Map<String, String> form(String encoded) throws Exception
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : encoded.split("&"))
        {
            String[] kv = field.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        return fields;
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException
    {
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        if (headers.getOrDefault("content-encoding", "").contains("gzip")) // Decoded as the request declares it
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        return body;
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException
    {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            if (line.contains(":"))
                headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        return headers;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.write(b);
        return line.toString(UTF_8);
    }

    private static void respond(OutputStream out, int status, String type, String text) throws IOException
    {
        byte[] body = text.getBytes(UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
        out.flush();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
