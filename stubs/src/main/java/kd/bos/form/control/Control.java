// Host platform stand-in: a control of a form.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.FormView;

/**
 * A control by key on a view, with its click listeners.
 */
public class Control {

    protected final String key;

    protected final FormView view;

    private final List<ClickListener> clickListeners = new CopyOnWriteArrayList<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
