package kd.ai.gai.core;

/**
 * Constants shared by the gai app.
 */
public class Constant {

    /** Knowledge repository settings. */
    public static class RepoInfo {

        /** File types a repository cuts into chunks; an upload's type is matched by substring, first match wins. */
        public static final String[] handle_file_type = {"pdf", "txt", "md", "json"};
    }
}
