package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * The first node: the variables a run starts with.
 */
public class Start extends Node {

    private List<Var> inputVars;

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }
}
