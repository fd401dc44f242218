/*
 * Turns a list of texts into vectors by posting them to the instance configured for an embedding
 * model. getExecutor binds a model to an Executor, and embedding looks up the instance on each
 * call, not when the executor is made.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;

/**
 * Embedding calls to the model instance configured for an embedding model.
 */
public class EmbeddingServiceFactory {

    public static Executor getExecutor(LLM llm) {
        return new Executor(llm);
    }

    /** Embeds texts with one model. */
    public static class Executor {

        private final LLM llm;

        private Executor(LLM llm) {
            this.llm = llm;
        }

        /** One vector per text: posts {input, dimension} and reads {data:[{embedding}]}. */
        public Result4Embedding embedding(List<String> texts) {
            Map<String, Object> instance = AiccInstanceService.getInstance(llm);
            // A model with no instance fails before any request is sent, and the message names the
            // model.
            if (instance == null) {
                throw new KDBizException("未配置模型实例：" + llm.getName());
            }
            JSONObject body = new JSONObject();
            body.put("input", texts);
            // The requested vector length comes from the model, the same value used as the Milvus
            // field dimension.
            body.put("dimension", llm.getDimension());
            String answer = AiccInstanceService.post(instance, body.toJSONString());
            JSONArray data = JSON.parseObject(answer).getJSONArray("data");
            // A reply without a data array, such as an error object, fails with the raw reply in
            // the message; a body that is not JSON fails earlier, in the parse.
            if (data == null) {
                throw new KDBizException("Embedding 调用失败：" + answer);
            }
            // Vectors keep the order of the data array, and each entry's embedding array becomes a
            // List<Float>.
            List<List<Float>> vectors = new ArrayList<>(data.size());
            for (int i = 0; i < data.size(); i++) {
                vectors.add(data.getJSONObject(i).getJSONArray("embedding").toJavaList(Float.class));
            }
            return new Result4Embedding(vectors);
        }
    }
}
