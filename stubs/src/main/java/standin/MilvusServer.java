/*
 * Stand-in for the Milvus server: a gRPC server with only the RPCs that the Milvus SDK's client
 * makes for the core's calls. Collections live in memory; search is exact (no real index).
 */
package standin;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Implemented RPCs: hasCollection, createCollection, describeCollection, dropCollection, createIndex,
 * describeIndex, loadCollection, showCollections, insert, search, delete.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    /** The only filter form supported: {@code field in [1, 2]}. */
    private static final Pattern IN_EXPR = Pattern.compile("(\\w+)\\s+in\\s+\\[([^\\]]*)\\]");
    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    /** A collection: its schema, its rows (field name -> Long or float[]) by primary key, its indexes (field -> name). */
    private static class Coll {
        CollectionSchema schema;
        final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        final Map<String, String> indexes = new LinkedHashMap<>();
    }

    private final Map<String, Coll> collections = new ConcurrentHashMap<>();
    private Server server;

    /** Starts the server on the port (0 = a free port). */
    public static MilvusServer start(int port) throws IOException {
        MilvusServer milvus = new MilvusServer();
        milvus.server = ServerBuilder.forPort(port).maxInboundMessageSize(Integer.MAX_VALUE).addService(milvus).build().start();
        return milvus;
    }

    public int getPort() {
        return server.getPort();
    }

    /** Starts on the port setting gai.milvus.port and blocks. */
    public static void main(String[] args) throws Exception {
        MilvusServer milvus = start(Integer.parseInt(System.getProperty("gai.milvus.port", "19530")));
        System.out.println("MilvusServer listening on port " + milvus.getPort());
        milvus.server.awaitTermination();
    }

    @Override
    public void hasCollection(HasCollectionRequest req, StreamObserver<BoolResponse> out) {
        reply(out, BoolResponse.newBuilder().setStatus(OK).setValue(collections.containsKey(req.getCollectionName())).build());
    }

    @Override
    public void createCollection(CreateCollectionRequest req, StreamObserver<Status> out) {
        Coll coll = new Coll();
        try {
            coll.schema = CollectionSchema.parseFrom(req.getSchema());
        } catch (InvalidProtocolBufferException e) {
            reply(out, fail(ErrorCode.IllegalArgument, e.getMessage()));
            return;
        }
        reply(out, collections.putIfAbsent(req.getCollectionName(), coll) == null ? OK
                : fail(ErrorCode.IllegalCollectionName, "collection exists: " + req.getCollectionName()));
    }

    @Override
    public void describeCollection(DescribeCollectionRequest req, StreamObserver<DescribeCollectionResponse> out) {
        Coll coll = collections.get(req.getCollectionName());
        reply(out, coll == null ? DescribeCollectionResponse.newBuilder().setStatus(missing(req.getCollectionName())).build()
                : DescribeCollectionResponse.newBuilder().setStatus(OK).setCollectionName(req.getCollectionName())
                        .setSchema(coll.schema).setShardsNum(1).build());
    }

    @Override
    public void dropCollection(DropCollectionRequest req, StreamObserver<Status> out) {
        reply(out, collections.remove(req.getCollectionName()) != null ? OK : missing(req.getCollectionName()));
    }

    @Override
    public void createIndex(CreateIndexRequest req, StreamObserver<Status> out) {
        Coll coll = collections.get(req.getCollectionName());
        if (coll != null) {
            // Only the field and index name are kept; the index type and parameters are ignored
            // and no index is built, so search always scans every row.
            coll.indexes.put(req.getFieldName(), req.getIndexName());
        }
        reply(out, coll != null ? OK : missing(req.getCollectionName()));
    }

    /** Every index is built at once (state Finished). */
    @Override
    public void describeIndex(DescribeIndexRequest req, StreamObserver<DescribeIndexResponse> out) {
        Coll coll = collections.get(req.getCollectionName());
        DescribeIndexResponse.Builder resp = DescribeIndexResponse.newBuilder();
        if (coll == null || coll.indexes.isEmpty()) {
            reply(out, resp.setStatus(fail(ErrorCode.IndexNotExist, "index not found")).build());
            return;
        }
        coll.indexes.forEach((field, name) -> resp.addIndexDescriptions(IndexDescription.newBuilder()
                .setFieldName(field).setIndexName(name).setState(IndexState.Finished)));
        reply(out, resp.setStatus(OK).build());
    }

    @Override
    public void loadCollection(LoadCollectionRequest req, StreamObserver<Status> out) {
        // Loading does nothing here, and search works on a collection that was never loaded,
        // unlike Milvus, which rejects search on an unloaded collection.
        reply(out, collections.containsKey(req.getCollectionName()) ? OK : missing(req.getCollectionName()));
    }

    /** The named collections (or all), each fully in memory. */
    @Override
    public void showCollections(ShowCollectionsRequest req, StreamObserver<ShowCollectionsResponse> out) {
        ShowCollectionsResponse.Builder resp = ShowCollectionsResponse.newBuilder().setStatus(OK);
        List<String> names = req.getCollectionNamesCount() > 0 ? req.getCollectionNamesList() : new ArrayList<>(collections.keySet());
        for (String name : names) {
            if (collections.containsKey(name)) {
                // Each collection is always reported as fully loaded, whether or not
                // loadCollection was called.
                resp.addCollectionNames(name).addInMemoryPercentages(100);
            }
        }
        reply(out, resp.build());
    }

    /** Column data to rows; a row with an existing primary key replaces it. */
    @Override
    public void insert(InsertRequest req, StreamObserver<MutationResult> out) {
        Coll coll = collections.get(req.getCollectionName());
        if (coll == null) {
            reply(out, MutationResult.newBuilder().setStatus(missing(req.getCollectionName())).build());
            return;
        }
        String pk = pk(coll);
        synchronized (coll) {
            for (int i = 0; i < req.getNumRows(); i++) {
                Map<String, Object> row = new HashMap<>();
                // Only float-vector fields and int64 scalar fields are read; any other field type
                // is stored as its long data, which is unlike Milvus.
                for (FieldData f : req.getFieldsDataList()) {
                    if (f.hasVectors()) {
                        int dim = (int) f.getVectors().getDim();
                        float[] v = new float[dim];
                        for (int j = 0; j < dim; j++) {
                            v[j] = f.getVectors().getFloatVector().getData(i * dim + j);
                        }
                        row.put(f.getFieldName(), v);
                    } else {
                        row.put(f.getFieldName(), f.getScalars().getLongData().getData(i));
                    }
                }
                // A row with a primary key already present overwrites the old row, unlike Milvus,
                // which does not deduplicate primary keys on insert.
                coll.rows.put((Long) row.get(pk), row);
            }
        }
        reply(out, MutationResult.newBuilder().setStatus(OK).setInsertCnt(req.getNumRows()).build());
    }

    /** Exact top-k by L2 (squared, ascending), over the rows the filter keeps. */
    @Override
    public void search(SearchRequest req, StreamObserver<SearchResults> out) {
        Coll coll = collections.get(req.getCollectionName());
        if (coll == null) {
            reply(out, SearchResults.newBuilder().setStatus(missing(req.getCollectionName())).build());
            return;
        }
        Map<String, String> params = req.getSearchParamsList().stream()
                .collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue, (a, b) -> b));
        // Only the anns_field and topk parameters are read; metric_type and the other search
        // parameters are ignored.
        String field = params.get("anns_field");
        int topK = Integer.parseInt(params.getOrDefault("topk", "10"));
        List<ByteString> queries;
        try {
            queries = PlaceholderGroup.parseFrom(req.getPlaceholderGroup()).getPlaceholders(0).getValuesList();
        } catch (InvalidProtocolBufferException e) {
            reply(out, SearchResults.newBuilder().setStatus(fail(ErrorCode.IllegalArgument, e.getMessage())).build());
            return;
        }
        Predicate<Map<String, Object>> filter = filter(req.getDsl());
        List<Map<String, Object>> rows;
        synchronized (coll) {
            rows = coll.rows.values().stream().filter(filter).collect(Collectors.toList());
        }
        String pk = pk(coll);
        SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        LongArray.Builder ids = LongArray.newBuilder();
        for (ByteString q : queries) {
            ByteBuffer buf = q.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            float[] query = new float[buf.remaining() / 4];
            buf.asFloatBuffer().get(query);
            List<double[]> hits = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                float[] v = (float[]) row.get(field);
                float s = 0;
                for (int j = 0; j < query.length; j++) {
                    // The score is always the squared L2 distance, whatever metric the request or
                    // index names. Milvus instead scores by the metric it is given, such as inner
                    // product or cosine.
                    s += (query[j] - v[j]) * (query[j] - v[j]);
                }
                hits.add(new double[] {s, hits.size()});
            }
            hits.sort(Comparator.comparingDouble(h -> h[0]));
            List<double[]> top = hits.subList(0, Math.min(topK, hits.size()));
            data.addTopks(top.size());
            for (double[] hit : top) {
                ids.addData((Long) rows.get((int) hit[1]).get(pk));
                data.addScores((float) hit[0]);
            }
        }
        data.setIds(IDs.newBuilder().setIntId(ids));
        reply(out, SearchResults.newBuilder().setStatus(OK).setCollectionName(req.getCollectionName()).setResults(data).build());
    }

    /** Removes the rows the expression {@code id in [..]} matches. */
    @Override
    public void delete(DeleteRequest req, StreamObserver<MutationResult> out) {
        Coll coll = collections.get(req.getCollectionName());
        if (coll == null) {
            reply(out, MutationResult.newBuilder().setStatus(missing(req.getCollectionName())).build());
            return;
        }
        Predicate<Map<String, Object>> filter = filter(req.getExpr());
        synchronized (coll) {
            coll.rows.values().removeIf(filter);
        }
        reply(out, MutationResult.newBuilder().setStatus(OK).build());
    }

    /** The filter of an expression {@code field in [a, b]}. */
    private static Predicate<Map<String, Object>> filter(String expr) {
        // Only a single "field in [a, b]" clause on an integer field is accepted. Any other
        // expression, such as a comparison or a combination with and or or, fails with
        // INVALID_ARGUMENT, unlike Milvus, which accepts the full boolean expression syntax.
        Matcher m = IN_EXPR.matcher(expr);
        if (!m.matches()) {
            throw io.grpc.Status.INVALID_ARGUMENT.withDescription("unsupported expression: " + expr).asRuntimeException();
        }
        String field = m.group(1);
        Set<Long> values = Pattern.compile(",").splitAsStream(m.group(2)).map(String::trim).filter(s -> !s.isEmpty())
                .map(Long::valueOf).collect(Collectors.toSet());
        return row -> values.contains(row.get(field));
    }

    private static String pk(Coll coll) {
        return coll.schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey).findFirst().orElseThrow().getName();
    }

    private static Status missing(String name) {
        return fail(ErrorCode.CollectionNotExists, "collection not found: " + name);
    }

    private static Status fail(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setReason(reason).build();
    }

    private static <T> void reply(StreamObserver<T> out, T value) {
        out.onNext(value);
        out.onCompleted();
    }
}
