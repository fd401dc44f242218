package kd.ai.gai.core.engine.flow;

/**
 * Maps a node's input variable to the variable outVarName of the earlier node outNodeId.
 */
public class VarMapper {

    private String inVarName;
    private int outNodeId;
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
