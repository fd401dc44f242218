/*
 * Loads text chunk rows by id in one query and returns them as Chunk objects in the order the
 * caller asked for them.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads saved chunks (gai_text_chunk).
 */
public class ChunkService {

    /** The chunks with these ids, in the order of the ids; unknown ids are left out. */
    public static List<Chunk> getByList(List<Long> ids) {
        // An empty or null id list returns an empty list without querying.
        List<Chunk> chunks = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return chunks;
        }
        // Rows go into a map first because the "in" query returns them in no set order, and the
        // second loop restores the caller's order; repeated ids repeat the chunk, e.g. ids [7, 3,
        // 7] with both found give chunks 7, 3, 7.
        Map<Long, Chunk> byId = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "id,repoid,fileid,pageid,order,content_tag",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            byId.put(row.getLong("id"), new Chunk(row.getLong("id"), row.getLong("repoid"), row.getLong("fileid"),
                    row.getInt("pageid"), row.getInt("order"), row.getString("content_tag")));
        }
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                chunks.add(byId.get(id));
            }
        }
        return chunks;
    }
}
