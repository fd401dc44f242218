package kd.ai.gai.core.domain.llm.base;

import java.util.List;

/**
 * The answer of an embedding model: one vector per input text, in input order.
 */
public class Result4Embedding {

    private final List<List<Float>> vectorList;

    public Result4Embedding(List<List<Float>> vectorList) {
        this.vectorList = vectorList;
    }

    public List<List<Float>> getVectorList() {
        return vectorList;
    }
}
