/*
 * Stand-in for the model providers and the bill-OCR service. It is not a model: the chat reply
 * repeats what reached it, embeddings are made from the words of the text, OCR reads the image's
 * format and size only.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * One HTTP server: POST /chat, POST /embeddings, POST /ocr.
 */
public class AiServer {

    /** A word: a run of latin letters/digits, or any other single letter (one CJK character). */
    private static final Pattern WORD = Pattern.compile("[a-z0-9]+|\\p{L}");

    private final HttpServer server;

    private AiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the port (0 = a free port). */
    public static AiServer start(int port) throws IOException {
        AiServer ai = new AiServer(HttpServer.create(new InetSocketAddress(port), 0));
        ai.server.createContext("/chat", AiServer::chat);
        ai.server.createContext("/embeddings", AiServer::embeddings);
        ai.server.createContext("/ocr", AiServer::ocr);
        ai.server.setExecutor(Executors.newCachedThreadPool());
        ai.server.start();
        return ai;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Starts on the port setting gai.ai.port and blocks. */
    public static void main(String[] args) throws Exception {
        AiServer ai = start(Integer.parseInt(System.getProperty("gai.ai.port", "8090")));
        System.out.println("AiServer listening on port " + ai.getPort());
        Thread.currentThread().join();
    }

    /** Chat: the reply repeats the last system and user texts; with stream, word by word as SSE. */
    private static void chat(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String system = "";
        String user = "";
        for (Object o : req.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            if ("system".equals(m.getString("role"))) {
                system = m.getString("content");
            } else if ("user".equals(m.getString("role"))) {
                user = m.getString("content");
            }
        }
        String reply = "system: " + system + " | user: " + user;
        if (!req.getBooleanValue("stream")) {
            send(ex, 200, Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", reply)))));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (String word : reply.split(" ")) {
                Object delta = Map.of("choices", List.of(Map.of("delta", Map.of("content", word + " "))));
                out.write(("data: " + JSON.toJSONString(delta) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(50);
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Embeddings: per text, each word adds to three hashed positions; the sum is normalised. */
    private static void embeddings(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int dim = req.getIntValue("dimension") > 0 ? req.getIntValue("dimension") : 1536;
        JSONArray input = req.getJSONArray("input");
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            float[] v = new float[dim];
            Matcher m = WORD.matcher(input.getString(i).toLowerCase());
            while (m.find()) {
                for (int k = 0; k < 3; k++) {
                    v[Math.floorMod((m.group() + "#" + k).hashCode(), dim)] += 1;
                }
            }
            double norm = 0;
            for (float x : v) {
                norm += x * x;
            }
            for (int j = 0; norm > 0 && j < dim; j++) {
                v[j] /= (float) Math.sqrt(norm);
            }
            data.add(Map.of("embedding", v, "index", i));
        }
        send(ex, 200, Map.of("data", data));
    }

    /** Bill OCR: the image's format, width and height (ImageIO) and byte size. */
    private static void ocr(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                send(ex, 400, Map.of("error", "not an image"));
                return;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            send(ex, 200, Map.of("format", reader.getFormatName(), "width", reader.getWidth(0),
                    "height", reader.getHeight(0), "size", bytes.length));
        }
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] out = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
