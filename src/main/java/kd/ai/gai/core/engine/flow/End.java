package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * The last node: the variables a run answers with, and where each one comes from.
 */
public class End extends Node {

    private List<Var> outputVars;
    private List<VarMapper> outParamMap;

    public List<Var> getOutputVars() {
        return outputVars;
    }

    public void setOutputVars(List<Var> outputVars) {
        this.outputVars = outputVars;
    }

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
