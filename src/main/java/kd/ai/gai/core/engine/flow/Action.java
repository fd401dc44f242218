package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * A node between start and end; its input variables are mapped from earlier nodes' variables.
 */
public abstract class Action extends Node {

    private List<VarMapper> inParamMap;

    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }
}
