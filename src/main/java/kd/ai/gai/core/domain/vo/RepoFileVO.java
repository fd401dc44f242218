/*
 * Carries one knowledge-repository document as an immutable value: the repository and file ids
 * that locate it, plus its name, type and storage path. All five fields are set once in the
 * constructor and are only read afterwards.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A document of a knowledge repository (a doc_manage row of gai_repo_info).
 */
public class RepoFileVO {

    private final long repoId;
    private final long fileId;
    private final String fileName;
    private final String fileType;
    private final String filePath;

    public RepoFileVO(long repoId, long fileId, String fileName, String fileType, String filePath) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.fileType = fileType;
        this.filePath = filePath;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFilePath() {
        return filePath;
    }
}
