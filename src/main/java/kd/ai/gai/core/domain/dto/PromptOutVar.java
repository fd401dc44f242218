package kd.ai.gai.core.domain.dto;

/**
 * An output variable of a prompt (a row of out_var_configs).
 */
public class PromptOutVar {

    private final String var;
    private final String name;
    private final String type;
    /** The row's out_json_analysis: on the GPT output row, the answer is read as JSON. */
    private final boolean jsonAnalysis;

    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isJsonAnalysis() {
        return jsonAnalysis;
    }
}
