package kd.ai.gai.core.service.operate.chunk;

/**
 * What to cut: a file stored in the attachment file service, its type (pdf, txt, md or json), the
 * repository it belongs to and its sequence number among the files cut together.
 */
public class ChunkInput {

    private final long repoId;
    private final long seq;
    private final String filePath;
    private final String fileType;

    public ChunkInput(long repoId, long seq, String filePath, String fileType) {
        this.repoId = repoId;
        this.seq = seq;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getSeq() {
        return seq;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
