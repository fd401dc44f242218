// Host platform stand-in: an html control.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.FormView;

public class Html extends Control {

    private Map<String, Object> customProperties;

    public Html(String key, FormView view) {
        super(key, view);
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    /** Shows html content (the host spells the name this way). */
    public void setConent(String content) {
        view.record("html " + key + ": " + content);
    }
}
