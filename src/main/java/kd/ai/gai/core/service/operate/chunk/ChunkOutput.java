/*
 * Carries the chunks cut from one file with the repository id, sequence number and file type
 * copied from its ChunkInput.
 */
package kd.ai.gai.core.service.operate.chunk;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;

/**
 * The chunks of one file (not yet saved: their id and file id are 0).
 */
public class ChunkOutput {

    private final long repoId;
    private final long seq;
    private final String fileType;
    private final List<Chunk> chunks;

    /**
     * The list is stored as passed, so later changes to it by the caller show through getChunks.
     */
    public ChunkOutput(ChunkInput input, List<Chunk> chunks) {
        this.repoId = input.getRepoId();
        this.seq = input.getSeq();
        this.fileType = input.getFileType();
        this.chunks = chunks;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getSeq() {
        return seq;
    }

    public String getFileType() {
        return fileType;
    }

    public List<Chunk> getChunks() {
        return chunks;
    }
}
