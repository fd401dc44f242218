package kd.ai.gai.core.service.operate.chunk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Cuts a stored file into chunks: a pdf one chunk per page, txt and md by paragraphs joined up to
 * {@link #SIZE} characters (a longer paragraph is cut), json one chunk per array element.
 */
public class OperateChunk {

    /** Most characters of a txt or md chunk. */
    private static final int SIZE = 500;

    /** Reads the file from the attachment file service and cuts it; an unknown type or unreadable file throws. */
    public ChunkOutput invokeActionWithType(ChunkInput input) {
        String type = input.getFileType();
        List<Chunk> chunks = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(input.getFilePath())) {
            if ("pdf".equals(type)) {
                try (PDDocument doc = PDDocument.load(in)) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                        stripper.setStartPage(p);
                        stripper.setEndPage(p);
                        String text = stripper.getText(doc).trim();
                        if (!text.isEmpty()) {
                            // A pdf chunk is its page's only chunk.
                            chunks.add(new Chunk(0, input.getRepoId(), 0, p, 1, text));
                        }
                    }
                }
            } else {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                List<String> texts = new ArrayList<>();
                if ("json".equals(type)) {
                    Object json = JSON.parse(text);
                    for (Object e : json instanceof JSONArray ? (JSONArray) json : List.of(json)) {
                        texts.add(e instanceof String ? (String) e : JSON.toJSONString(e));
                    }
                } else if ("txt".equals(type) || "md".equals(type)) {
                    texts = split(text);
                } else {
                    throw new IllegalArgumentException("Unsupported file type: " + type);
                }
                // Any other file is one page of ordered chunks.
                for (int i = 0; i < texts.size(); i++) {
                    chunks.add(new Chunk(0, input.getRepoId(), 0, 1, i + 1, texts.get(i)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ChunkOutput(input, chunks);
    }

    /** Paragraphs (split at blank lines) joined while they fit in SIZE characters. */
    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String para : text.split("\\r?\\n\\s*\\n")) {
            para = para.trim();
            if (para.isEmpty()) {
                continue;
            }
            if (cur.length() > 0 && cur.length() + 2 + para.length() > SIZE) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            while (para.length() > SIZE) {
                out.add(para.substring(0, SIZE));
                para = para.substring(SIZE);
            }
            if (cur.length() > 0) {
                cur.append("\n\n");
            }
            cur.append(para);
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
