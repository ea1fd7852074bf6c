// Stand-in for the online photo service behind PhotoAIService.BASE_URL, which can't be had here.
// A small HTTP server on loopback that answers Upload, CheckStatus, GetHistoryList and the result
// download as PhotoAIService sends and reads them, and does the image work itself:
// type 0 enlarges by scaleRadio, type 1 sharpens, type 3 smooths (retouch). Other types fail.
// Parameters arrive as the plain JSON that EncryptionUtil writes. Used by the tests and the start command.
package photoaistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoAIStubServer implements AutoCloseable {
    /** One uploaded task: its owner, status and, once done, the result image (PNG). */
    private static final class Task {
        final String username;
        volatile String status = "processing";
        volatile byte[] result;

        Task(String username) {
            this.username = username;
        }
    }

    private final HttpServer server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public PhotoAIStubServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/api/PhotoAI/Upload", this::upload);
        route("/api/PhotoAI/CheckStatus", this::checkStatus);
        route("/api/PhotoAI/GetHistoryList", this::historyList);
        route("/result/", this::download);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** An unexpected failure answers HTTP 500. */
    private void route(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
    }

    /** The URL to give PhotoAIService (its photoai.base.url system property). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/PhotoAI";
    }

    @Override
    public void close() {
        server.stop(0);
        worker.shutdownNow();
    }

    private void upload(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = Multipart.parse(body, contentType);
        byte[] file = parts.get("file");
        byte[] paramsBytes = parts.get("params");
        if (file == null || paramsBytes == null) {
            reply(ex, new JSONObject().put("code", 400).put("msg", "file and params are required"));
            return;
        }
        JSONObject params = new JSONObject(new String(paramsBytes, StandardCharsets.UTF_8));
        int type = params.optInt("type", -1);
        if (type != 0 && type != 1 && type != 3) {
            reply(ex, new JSONObject().put("code", 500).put("msg", "Unsupported type: " + type));
            return;
        }
        int scale = params.optInt("scaleRadio", 2);
        BufferedImage input = ImageIO.read(new ByteArrayInputStream(file));
        if (input == null) {
            reply(ex, new JSONObject().put("code", 500).put("msg", "Unreadable image"));
            return;
        }
        String code = UUID.randomUUID().toString();
        Task task = new Task(params.optString("username"));
        tasks.put(code, task);
        worker.execute(() -> {
            try {
                BufferedImage out = type == 0 ? enlarge(input, scale) : type == 1 ? sharpen(input) : smooth(input);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(out, "png", png);
                task.result = png.toByteArray();
                task.status = "success";
            } catch (Exception e) {
                task.status = "failed";
            }
        });
        reply(ex, new JSONObject().put("code", 200).put("data", new JSONObject().put("code", code)));
    }

    private void checkStatus(HttpExchange ex) throws Exception {
        JSONObject params = jsonParams(ex);
        Task task = tasks.get(params.optString("code"));
        if (task == null) {
            reply(ex, new JSONObject().put("code", 200).put("data", new JSONObject().put("status", "removed")));
            return;
        }
        JSONObject data = new JSONObject().put("status", task.status);
        if ("success".equals(task.status)) {
            data.put("downloadUrls", new JSONArray().put(resultUrl(params.optString("code"))));
        }
        reply(ex, new JSONObject().put("code", 200).put("data", data));
    }

    private void historyList(HttpExchange ex) throws Exception {
        String username = jsonParams(ex).optString("username");
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Task> entry : tasks.entrySet()) {
            Task task = entry.getValue();
            if (task.username.equals(username)) {
                items.put(new JSONObject().put("code", entry.getKey()).put("status", task.status)
                        .put("url", "success".equals(task.status) ? resultUrl(entry.getKey()) : ""));
            }
        }
        reply(ex, new JSONObject().put("code", 200).put("data", items));
    }

    private void download(HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring("/result/".length());
        Task task = tasks.get(code);
        byte[] bytes = task == null ? null : task.result;
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String resultUrl(String code) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/result/" + code;
    }

    private static JSONObject jsonParams(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(new JSONObject(body).getString("params"));
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ===== image work =====

    static BufferedImage enlarge(BufferedImage in, int scale) {
        BufferedImage out = new BufferedImage(in.getWidth() * scale, in.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    static BufferedImage sharpen(BufferedImage in) {
        float[] k = {0, -0.5f, 0, -0.5f, 3f, -0.5f, 0, -0.5f, 0};
        return new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null).filter(rgb(in), null);
    }

    static BufferedImage smooth(BufferedImage in) {
        float[] k = new float[25];
        java.util.Arrays.fill(k, 1f / 25);
        return new ConvolveOp(new Kernel(5, 5, k), ConvolveOp.EDGE_NO_OP, null).filter(rgb(in), null);
    }

    private static BufferedImage rgb(BufferedImage in) {
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(in, 0, 0, null);
        return out;
    }

    /** multipart/form-data: the bytes of each named part. */
    static final class Multipart {
        static Map<String, byte[]> parse(byte[] body, String contentType) {
            Map<String, byte[]> parts = new ConcurrentHashMap<>();
            if (contentType == null || !contentType.contains("boundary=")) return parts;
            byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                    .getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headerStart = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, headerStart);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                    parts.put(name, value);
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
