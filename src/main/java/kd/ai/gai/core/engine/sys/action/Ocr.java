/*
 * Handles a single preset operation. It reads the image bytes named by the file_path parameter,
 * posts them raw to the OCR endpoint, and flattens the JSON reply into a string map. Every failure
 * is reported as a KDBizException.
 */
package kd.ai.gai.core.engine.sys.action;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gpt.IGPTAction;

/**
 * Preset operation "bill_ocr": reads a stored image ({file_path}) from the image file service,
 * posts it to the bill-OCR service (setting gai.ocr.url) and returns the recognised fields.
 */
public class Ocr implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> out = new HashMap<>();
        // Any other action name gives an empty map, not an error.
        if (!"bill_ocr".equals(action)) {
            return out;
        }
        // The image stream stays open through the HTTP exchange and is closed when the try block
        // ends.
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(params.get("file_path"))) {
            // The endpoint comes from the JVM system property gai.ocr.url, with a local default. A
            // new HttpClient is built for each call.
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("gai.ocr.url", "http://localhost:8090/ocr")))
                    .header("Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(in.readAllBytes())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only status 200 is accepted, so other 2xx codes are reported as failures as well.
            if (response.statusCode() != 200) {
                throw new KDBizException("单据识别失败：" + response.body());
            }
            // Each top-level field becomes a map entry. Values go through String.valueOf, so a
            // nested object becomes its JSON text and a null value stays null.
            JSON.parseObject(response.body()).forEach((k, v) -> out.put(k, v == null ? null : String.valueOf(v)));
            return out;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("单据识别失败：" + e.getMessage());
        }
    }
}
