// Stand-in for the cloud gateway that Start.sendRequest and Start.downloadUpdater call: a small HTTP server on
// 127.0.0.1, on the JDK alone. Run as `java stubs/CloudGateway.java STATEFILE`. It reads the state file (see
// stubs/cloud.properties) on every request, so that it can be edited while it runs, and writes it back when it
// changes it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudGateway
{
    static final String ACTIVATION_PREFIX = "SNFORACT";
    static String stateFile;
    // IDS2P token given to each activation code at its HELO
    static final Map<String, String> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        stateFile = args[0];
        final int port = Integer.parseInt(load().getProperty("Port"));
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudGateway::handle);
        server.start();
        System.out.println("Cloud gateway stand-in on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        final Properties state = load();
        if (path.endsWith("/Extensions/epod/gw.php") && "POST".equals(exchange.getRequestMethod()))
        {
            final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String response = answer(request, state);
            System.out.println("==> " + request + "\n<== " + response);
            send(exchange, 200, response.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/Extensions/epod/dwja.php/type/upd") && !state.getProperty("Updater", "").isEmpty()
                && Files.isRegularFile(Path.of(state.getProperty("Updater"))))
        {
            send(exchange, 200, Files.readAllBytes(Path.of(state.getProperty("Updater"))));
        } else
        {
            send(exchange, 404, new byte[0]);
        }
    }

    static String answer(String request, Properties state) throws IOException
    {
        final String cmd = field(request, "CMD");
        final String podSn = field(request, "PODSN");
        final String hash = md5(podSn + cmd + field(request, "DT") + state.getProperty("Salt"));
        if (!hash.equals(field(request, "HASH")))
        {
            return error(1);
        }
        if (compareVersions(field(request, "SWVER"), state.getProperty("MinVersion", "0")) < 0)
        {
            return error(11);
        }
        if (podSn.startsWith(ACTIVATION_PREFIX))
        {
            final String code = podSn.substring(ACTIVATION_PREFIX.length());
            final String activation = state.getProperty("Activation." + code);
            if ("HELO".equals(cmd))
            {
                if (activation == null)
                {
                    return "{\"CMD\":\"HELO\"}";
                }
                final String[] device = activation.split(",", 2);
                final String token = UUID.randomUUID().toString();
                tokens.put(code, token);
                return "{\"CMD\":\"ACTIV\",\"PODSN\":" + quote(device[0].trim()) + ",\"DEVICENAME\":"
                        + quote(device.length > 1 ? device[1].trim() : "") + ",\"IDS2P\":" + quote(token) + "}";
            }
            if ("ACTIV".equals(cmd) && activation != null && field(request, "IDS2P").equals(tokens.get(code)))
            {
                tokens.remove(code);
                state.remove("Activation." + code);
                state.setProperty("Device." + activation.split(",", 2)[0].trim(), "ACTIVE");
                save(state);
                return "{\"CMD\":\"ACK\"}";
            }
            return error(10);
        }
        if ("HELO".equals(cmd))
        {
            if (podSn.isEmpty())
            {
                return "{\"CMD\":\"HELO\"}";
            }
            final String device = state.getProperty("Device." + podSn, "");
            switch (device)
            {
                case "ACTIVE":
                    return "{\"CMD\":\"HELO\"}";
                case "RESET":
                    state.remove("Device." + podSn);
                    save(state);
                    return error(12);
                case "DISABLED":
                    return error(2);
                default:
                    return error(10);
            }
        }
        return error(10);
    }

    static String error(int code)
    {
        return "{\"CMD\":\"ERR\",\"ERRCODE\":" + code + "}";
    }

    static int compareVersions(String a, String b)
    {
        final String[] x = a.split("\\.");
        final String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            final int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
            {
                return d;
            }
        }
        return 0;
    }

    // A string member of the flat JSON object that sendRequest posts; "" when absent
    static String field(String json, String name)
    {
        final Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find())
        {
            return "";
        }
        final StringBuilder value = new StringBuilder();
        final String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++)
        {
            char c = raw.charAt(i);
            if (c == '\\')
            {
                c = raw.charAt(++i);
                if (c == 'u')
                {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    static String quote(String value)
    {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(String text) throws IOException
    {
        try
        {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    static Properties load() throws IOException
    {
        final Properties state = new Properties();
        try (InputStream in = new FileInputStream(stateFile))
        {
            state.load(in);
        }
        return state;
    }

    static void save(Properties state) throws IOException
    {
        try (OutputStream out = new FileOutputStream(stateFile))
        {
            state.store(out, "Cloud gateway stand-in state");
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
