package kd.ai.gai.core.domain.dto;

/**
 * One chunk of a repository file: its place in the file (page, order on the page) and its text.
 */
public class Chunk {

    private final long id;
    private final long repoId;
    private final long fileId;
    private final int pageId;
    private final int order;
    private final String content;

    public Chunk(long id, long repoId, long fileId, int pageId, int order, String content) {
        this.id = id;
        this.repoId = repoId;
        this.fileId = fileId;
        this.pageId = pageId;
        this.order = order;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getOrder() {
        return order;
    }

    public String getContent() {
        return content;
    }
}
