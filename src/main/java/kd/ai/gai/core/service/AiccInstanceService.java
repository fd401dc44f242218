/*
 * Lists the AICC model instances and sends JSON POST requests to them. Every lookup calls
 * queryInstances again, so nothing is cached. request builds the URL and credentials from an
 * instance map. post returns the whole reply, while postStream passes each streamed chunk of text
 * to a callback. Both share one HttpClient and raise KDBizException for HTTP errors and I/O
 * errors.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The model instances the AICC app keeps for this app, and HTTP calls to them.
 * URL = protocol://host:port + contexturl; credentials by authtype.
 */
public class AiccInstanceService {

    /**
     * One shared client. HttpClient instances can be used from many threads, and connection setup
     * is limited to 10 seconds.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * No instances; only static methods.
     */
    private AiccInstanceService() {
    }

    /** The model numbers that have an instance. */
    public static List<String> getAiccInstanceList() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> instance : queryInstances()) {
            // The cast assumes service.number holds a String. Order and duplicates follow the
            // query result.
            numbers.add((String) instance.get("service.number"));
        }
        return numbers;
    }

    /** The instance of the model, or null when none is configured. */
    public static Map<String, Object> getInstance(LLM llm) {
        for (Map<String, Object> instance : queryInstances()) {
            // The first matching instance wins. A null llm never matches, so the method returns
            // null.
            if (llm != null && llm.getNumber().equals(instance.get("service.number"))) {
                return instance;
            }
        }
        return null;
    }

    /** Posts the JSON body and returns the response body. */
    public static String post(Map<String, Object> instance, String jsonBody) {
        try {
            HttpResponse<String> resp = CLIENT.send(request(instance, jsonBody), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Dividing by 100 accepts any 2xx status: 201 gives 2, while 404 gives 4 and throws.
            if (resp.statusCode() / 100 != 2) {
                throw new KDBizException("模型服务返回" + resp.statusCode() + "：" + resp.body());
            }
            return resp.body();
        } catch (IOException e) {
            throw new KDBizException("模型服务调用失败：" + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new KDBizException("模型服务调用被中断。");
        }
    }

    /**
     * Posts the JSON body and reads server-sent events, passing each choices[0].delta.content to
     * onDelta until [DONE]. Stops early when the thread is interrupted.
     */
    public static void postStream(Map<String, Object> instance, String jsonBody, Consumer<String> onDelta) {
        try {
            // With an input-stream body, send returns once the headers arrive, and the events are
            // then read as they come in.
            HttpResponse<InputStream> resp = CLIENT.send(request(instance, jsonBody), HttpResponse.BodyHandlers.ofInputStream());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
                // The status check sits inside try-with-resources so the body stream is closed
                // even when it throws. Unlike post, the message leaves out the body.
                if (resp.statusCode() / 100 != 2) {
                    throw new KDBizException("模型服务返回" + resp.statusCode());
                }
                String line;
                // The interrupt flag is checked before each line is read, so an interrupt takes
                // effect at the next line boundary.
                while (!Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                    // Blank separator lines and any other non-data lines are skipped.
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    // Drops the five characters of the data: prefix and the optional space, so
                    // "data: {...}" becomes "{...}".
                    String data = line.substring(5).trim();
                    // The [DONE] sentinel ends the loop before any JSON parse is tried.
                    if ("[DONE]".equals(data)) {
                        break;
                    }
                    JSONArray choices = JSON.parseObject(data).getJSONArray("choices");
                    // An event with no choices, or whose delta has no content, gives null and is
                    // skipped.
                    String delta = choices == null || choices.isEmpty() ? null
                            : choices.getJSONObject(0).getJSONObject("delta").getString("content");
                    if (delta != null) {
                        onDelta.accept(delta);
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("模型服务调用失败：" + e.getMessage());
        } catch (InterruptedException e) {
            // Unlike post, an interrupt during send ends the call quietly with the flag restored,
            // and no exception is thrown.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> queryInstances() {
        // Calls the queryInstance operation of AiccService in the ai/aicc service with the
        // argument "gai". The result is assumed to be a list of maps.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "queryInstance", "gai", null, null);
    }

    private static HttpRequest request(Map<String, Object> instance, String jsonBody) {
        String url = String.valueOf(instance.get("protocol")).toLowerCase() + "://" + instance.get("host") + ":"
                + instance.get("port") + (instance.get("contexturl") == null ? "" : instance.get("contexturl"));
        String authType = String.valueOf(instance.get("authtype"));
        if ("BAIDU".equals(authType)) {
            // For the BAIDU auth type, the credentials are added as query parameters, joined with
            // & when the URL already has a query string.
            url += (url.contains("?") ? "&" : "?") + "client_id=" + encode(instance.get("clientid"))
                    + "&client_secret=" + encode(instance.get("secretkey"));
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        // APIKEY sends an api-key header, and OAUTHTOKEN sends a Bearer token. Any other auth type
        // adds no credential header.
        if ("APIKEY".equals(authType)) {
            builder.header("api-key", String.valueOf(instance.get("key")));
        } else if ("OAUTHTOKEN".equals(authType)) {
            builder.header("Authorization", "Bearer " + instance.get("key"));
        }
        return builder.build();
    }

    private static String encode(Object value) {
        // A null value encodes as an empty string. Form encoding turns spaces into plus signs.
        return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
    }
}
