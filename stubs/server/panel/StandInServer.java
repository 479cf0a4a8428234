// Stand-in for the app's three hosts (the IPTV panel, the config host and the privacy page), which
// don't exist here. It is reached as an HTTP proxy (http.proxyHost/http.proxyPort), so the app keeps
// its host names, and answers by the request's host from the data file beside it (panel.json).
package panel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    /** A title's media or playlist, or with _init or _<sequence> one segment that its playlist names. */
    private static final Pattern MEDIA = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/._]+)(?:_(init|\\d+))?\\.(\\w+)");
    /** Audio of the segments: 16-bit mono PCM at 8 kHz, in samples of a tenth of a second. */
    private static final int RATE = 8000;
    private static final int FRAMES = 800;
    private static final long HALF_HOUR = 30 * 60 * 1000L;

    private static StandInServer running;

    public final JsonObject data;
    public final Path folder;
    /** Every request seen, as host + path + query. */
    public final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    public StandInServer(Path folder, int port) throws IOException {
        this.folder = folder;
        this.data = new Gson().fromJson(Files.readString(folder.resolve("panel.json")), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts the server once per JVM, on -Dpanel.port with the data of -Dpanel.data. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(Paths.get(System.getProperty("panel.data", "stubs/server")),
                    Integer.getInteger("panel.port", 58080));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on 127.0.0.1:" + Integer.getInteger("panel.port", 58080));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (requests) {
                requests.add(host + path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            }
            if (host.equals("config.example")) {
                send(exchange, 200, "text/plain", data.get("panel_address").getAsString());
            } else if (host.equals("privacy.example") && path.equals("/privacy.php")) {
                send(exchange, 200, "text/html", data.get("privacy").getAsString());
            } else if (path.startsWith("/images/")) {
                Path image = folder.resolve("images").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(image)) send(exchange, 200, "image/png", Files.readAllBytes(image));
                else send(exchange, 404, "text/plain", "not found");
            } else if (path.equals("/player_api.php")) {
                if (!authorized(query.get("username"), query.get("password"))) send(exchange, 401, "text/plain", "");
                else playerApi(exchange, query);
            } else if (path.equals("/xmltv.php")) {
                if (!authorized(query.get("username"), query.get("password"))) send(exchange, 401, "text/plain", "");
                else send(exchange, 200, "application/xml", guide(System.currentTimeMillis()));
            } else {
                Matcher media = MEDIA.matcher(path);
                if (!media.matches()) send(exchange, 404, "text/plain", "not found");
                else if (!authorized(media.group(2), media.group(3))) send(exchange, 401, "text/plain", "");
                else media(exchange, media.group(1), media.group(4), media.group(5), media.group(6));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private boolean authorized(String username, String password) {
        JsonObject account = data.getAsJsonObject("account");
        return account.get("username").getAsString().equals(username) && account.get("password").getAsString().equals(password);
    }

    private void playerApi(HttpExchange exchange, Map<String, String> query) throws IOException {
        String action = query.getOrDefault("action", "");
        JsonElement answer;
        switch (action) {
            case "":
                JsonObject user = data.getAsJsonObject("account").deepCopy();
                user.addProperty("message", "Bienvenido " + user.get("username").getAsString());
                user.addProperty("auth", 1);
                user.addProperty("status", "Active");
                JsonObject info = new JsonObject();
                info.add("user_info", user);
                JsonObject serverInfo = new JsonObject();
                serverInfo.addProperty("url", data.get("panel_address").getAsString());
                info.add("server_info", serverInfo);
                answer = info;
                break;
            case "get_live_categories":
                answer = data.get("live_categories");
                break;
            case "get_vod_categories":
                answer = data.get("vod_categories");
                break;
            case "get_live_streams":
                answer = without(data.getAsJsonArray("live_streams"), "audio", "missing");
                break;
            case "get_vod_streams":
                answer = without(data.getAsJsonArray("vod_streams"), "info");
                break;
            case "get_series":
                answer = without(data.getAsJsonArray("series"), "episodes");
                break;
            case "get_vod_info": {
                JsonObject movie = find("vod_streams", "stream_id", query.get("vod_id"));
                if (movie == null) {
                    send(exchange, 404, "application/json", "{}");
                    return;
                }
                JsonObject result = new JsonObject();
                JsonObject movieInfo = movie.getAsJsonObject("info").deepCopy();
                movieInfo.addProperty("movie_image", movie.get("stream_icon").getAsString());
                result.add("info", movieInfo);
                JsonObject movieData = new JsonObject();
                for (String key : new String[]{"stream_id", "name", "container_extension"}) movieData.add(key, movie.get(key));
                result.add("movie_data", movieData);
                answer = result;
                break;
            }
            case "get_series_info": {
                JsonObject serie = find("series", "series_id", query.get("series_id"));
                if (serie == null) {
                    send(exchange, 404, "application/json", "{}");
                    return;
                }
                JsonObject result = new JsonObject();
                result.add("info", without(single(serie), "episodes").get(0));
                result.add("episodes", serie.get("episodes"));
                answer = result;
                break;
            }
            default:
                send(exchange, 400, "application/json", "[]");
                return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private static JsonArray single(JsonObject object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    private static JsonArray without(JsonArray items, String... keys) {
        JsonArray copy = items.deepCopy();
        for (JsonElement item : copy) for (String key : keys) item.getAsJsonObject().remove(key);
        return copy;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) return item.getAsJsonObject();
        }
        return null;
    }

    /** The XMLTV guide: each channel's programmes, half an hour each, from an hour before now. */
    public String guide(long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = now - now % HALF_HOUR - 2 * HALF_HOUR;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        Map<String, JsonArray> guide = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("guide").entrySet())
            guide.put(entry.getKey(), entry.getValue().getAsJsonArray());
        for (JsonElement item : data.getAsJsonArray("live_streams")) {
            JsonObject stream = item.getAsJsonObject();
            String id = stream.get("epg_channel_id").getAsString();
            if (!guide.containsKey(id)) continue;
            String name = stream.get("name").getAsString().replaceFirst("^[^:]*:\\s*", "");
            xml.append("<channel id=\"").append(escape(id)).append("\"><display-name>").append(escape(name)).append("</display-name>");
            if (!stream.get("stream_icon").getAsString().isEmpty())
                xml.append("<icon src=\"").append(escape(stream.get("stream_icon").getAsString())).append("\"/>");
            xml.append("</channel>\n");
        }
        for (Map.Entry<String, JsonArray> channel : guide.entrySet()) {
            long begin = start;
            for (JsonElement title : channel.getValue()) {
                xml.append("<programme start=\"").append(format.format(new Date(begin))).append("\" stop=\"")
                        .append(format.format(new Date(begin + HALF_HOUR))).append("\" channel=\"").append(escape(channel.getKey()))
                        .append("\"><title>").append(escape(title.getAsString())).append("</title></programme>\n");
                begin += HALF_HOUR;
            }
        }
        return xml.append("</tv>\n").toString();
    }

    private void media(HttpExchange exchange, String kind, String id, String segment, String extension) throws IOException {
        JsonObject item = null;
        if (kind.equals("live")) {
            item = find("live_streams", "stream_id", id);
            if (item != null && item.has("missing")) item = null;
        } else if (kind.equals("movie")) {
            item = find("vod_streams", "stream_id", id);
        } else {
            for (JsonElement serie : data.getAsJsonArray("series"))
                for (Map.Entry<String, JsonElement> season : serie.getAsJsonObject().getAsJsonObject("episodes").entrySet())
                    for (JsonElement episode : season.getValue().getAsJsonArray())
                        if (episode.getAsJsonObject().get("id").getAsString().equals(id)) item = episode.getAsJsonObject();
        }
        if (item == null || (!kind.equals("live") && !item.get("container_extension").getAsString().equals(segment == null ? extension : "m3u8"))) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        int seconds = data.get("segment_seconds").getAsInt();
        if (segment != null) {
            // a title marked "lost_segments" answers its init segment only, as a stream that breaks off
            if (!segment.equals("init") && item.has("lost_segments")) send(exchange, 404, "text/plain", "not found");
            else send(exchange, 200, "video/mp4", segment.equals("init") ? initSegment() : mediaSegment(Long.parseLong(segment), seconds));
            return;
        }
        // Every title here gets the same silence and not its own content: a plain media file is
        // two seconds of silent WAV, and HLS segments are silent PCM audio in fragmented MP4,
        // whereas a real IPTV panel streams the title's own audio and video.
        if (!extension.equals("m3u8") || item.has("no_header")) {
            // a plain media file (or a playlist address that answers one): two seconds of silence as WAV
            send(exchange, 200, "audio/wav", silence(2));
            return;
        }
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:" + seconds + "\n");
        if (item.has("audio")) {
            for (JsonElement language : item.getAsJsonArray("audio"))
                playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"").append(language.getAsString()).append("\"\n");
        }
        int segments = kind.equals("live") ? 3 : data.get("vod_segments").getAsInt();
        long sequence = kind.equals("live") ? System.currentTimeMillis() / 1000 / seconds : 0;
        playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append("\n#EXT-X-MAP:URI=\"").append(id).append("_init.mp4\"\n");
        for (int i = 0; i < segments; i++)
            playlist.append("#EXTINF:").append(seconds).append(".0,\n").append(id).append("_").append(sequence + i).append(".m4s\n");
        if (!kind.equals("live")) playlist.append("#EXT-X-ENDLIST\n");
        send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
    }

    /** The fragmented MP4 init segment: one sound track whose sample entry is 'sowt' (16-bit little-endian PCM). */
    private static byte[] initSegment() {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] sampleEntry = box("sowt", ints(0, 1, 0, 0, (1 << 16) | 16, 0, RATE << 16));
        byte[] sampleTable = box("stbl", box("stsd", ints(0, 1), sampleEntry), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] media = box("mdia", box("mdhd", ints(0, 0, 0, RATE, 0, 0x55c40000)),
                box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0), new byte[1]), box("minf", sampleTable));
        byte[] track = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), matrix, ints(0, 0)), media);
        byte[] movie = box("moov", box("mvhd", ints(0, 0, 0, RATE, 0, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2)), track,
                box("mvex", box("trex", ints(0, 1, 1, FRAMES, FRAMES * 2, 0))));
        return concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0), "iso6".getBytes(StandardCharsets.US_ASCII)), movie);
    }

    /** Media segment number sequence of the fragmented MP4: silence, its decode time following the number. */
    private static byte[] mediaSegment(long sequence, int seconds) {
        int samples = seconds * RATE / FRAMES;
        byte[] header = box("mfhd", ints(0, (int) sequence));
        byte[] trackHeader = box("tfhd", ints(0x020000, 1));
        // The stub invents its media timeline rather than streaming a real one: each segment's
        // decode time is its sequence number times the segment length in samples, so with 4-second
        // segments, segment 3 starts at 3 × 4 × 8000 = 96000.
        byte[] decodeTime = box("tfdt", ints(1 << 24), java.nio.ByteBuffer.allocate(8).putLong(sequence * seconds * RATE).array());
        int fragmentSize = 8 + header.length + 8 + trackHeader.length + decodeTime.length + 20;
        byte[] run = box("trun", ints(1, samples, fragmentSize + 8));
        return concat(box("moof", header, box("traf", trackHeader, decodeTime, run)), box("mdat", new byte[samples * FRAMES * 2]));
    }

    /** An ISO base media box: its size, its type, then its parts. */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(4 * values.length);
        for (int value : values) bytes.putInt(value);
        return bytes.array();
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** 16-bit mono PCM silence at 8 kHz in a WAV file. */
    private static byte[] silence(int seconds) {
        int rate = RATE;
        int size = rate * 2 * seconds;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
