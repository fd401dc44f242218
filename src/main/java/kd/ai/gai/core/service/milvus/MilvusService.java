package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.enuz.LLM;

/**
 * Vectors of knowledge chunks in Milvus: one collection per embedding model, with the fields
 * id (chunk id, primary key), repoid and vector.
 */
public class MilvusService {

    private static final String ID = "id";
    private static final String REPO_ID = "repoid";
    private static final String VECTOR = "vector";
    /** How many nearest chunks a search returns. */
    private static final int TOP_K = 3;

    private final String collectionName;

    private MilvusService(String collectionName) {
        this.collectionName = collectionName;
    }

    /** The service for the model's collection, which is created, indexed and loaded when missing (one caller at a time). */
    public static synchronized MilvusService getExecutor(LLM llm) {
        MilvusService service = new MilvusService("gai_" + llm.getNumber().toLowerCase().replaceAll("[^a-z0-9_]", "_"));
        MilvusServiceClient client = MilvusClientFactory.getClient();
        if (!check(client.hasCollection(HasCollectionParam.newBuilder().withCollectionName(service.collectionName).build()))) {
            check(client.createCollection(CreateCollectionParam.newBuilder()
                    .withCollectionName(service.collectionName)
                    .addFieldType(FieldType.newBuilder().withName(ID).withDataType(DataType.Int64)
                            .withPrimaryKey(true).withAutoID(false).build())
                    .addFieldType(FieldType.newBuilder().withName(REPO_ID).withDataType(DataType.Int64).build())
                    .addFieldType(FieldType.newBuilder().withName(VECTOR).withDataType(DataType.FloatVector)
                            .withDimension(llm.getDimension()).build())
                    .build()));
            check(client.createIndex(CreateIndexParam.newBuilder().withCollectionName(service.collectionName)
                    .withFieldName(VECTOR).withIndexType(IndexType.IVF_FLAT).withMetricType(MetricType.L2)
                    .withExtraParam("{\"nlist\":128}").build()));
            check(client.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(service.collectionName).build()));
        }
        return service;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** Stores one vector per chunk id, tagged with the chunk's repository id. */
    public void insert(List<Long> ids, List<Long> repoIds, List<List<Float>> vectors) {
        List<List<Float>> floats = vectors.stream().map(MilvusService::toFloats).collect(Collectors.toList());
        check(MilvusClientFactory.getClient().insert(InsertParam.newBuilder().withCollectionName(collectionName)
                .withFields(Arrays.asList(new InsertParam.Field(ID, ids), new InsertParam.Field(REPO_ID, repoIds),
                        new InsertParam.Field(VECTOR, floats)))
                .build()));
    }

    /** The chunk ids nearest to the vector (at most three) among the given repositories. */
    public List<Long> searchIds(List<?> vector, List<Long> repoIds) {
        R<SearchResults> r = MilvusClientFactory.getClient().search(SearchParam.newBuilder()
                .withCollectionName(collectionName).withVectorFieldName(VECTOR).withMetricType(MetricType.L2)
                .withTopK(TOP_K).withVectors(List.of(toFloats(vector))).withExpr(REPO_ID + " in " + repoIds)
                .withParams("{\"nprobe\":10}").build());
        return new SearchResultsWrapper(check(r).getResults()).getIDScore(0).stream()
                .map(SearchResultsWrapper.IDScore::getLongID).collect(Collectors.toList());
    }

    /** Removes the vectors of these chunk ids. */
    public void delByIdList(List<Long> ids) {
        check(MilvusClientFactory.getClient().delete(DeleteParam.newBuilder().withCollectionName(collectionName)
                .withExpr(ID + " in " + ids).build()));
    }

    /** The vector as floats, whatever number type its elements have. */
    private static List<Float> toFloats(List<?> vector) {
        return vector.stream().map(n -> ((Number) n).floatValue()).collect(Collectors.toList());
    }

    /** The data of a successful call; a failed call throws. */
    private static <T> T check(R<T> r) {
        if (r.getStatus() != R.Status.Success.getCode()) {
            throw new IllegalStateException("Milvus: " + r.getMessage(), r.getException());
        }
        return r.getData();
    }
}
