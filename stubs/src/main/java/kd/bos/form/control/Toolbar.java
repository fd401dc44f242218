// Host platform stand-in: a toolbar and its item listeners.
package kd.bos.form.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.FormView;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new CopyOnWriteArrayList<>();

    public Toolbar(String key, FormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
