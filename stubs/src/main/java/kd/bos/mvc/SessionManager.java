// Host platform stand-in: the open views of the session, found by page id.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, FormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of this page id, or null. */
    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The open views, oldest first. */
    public synchronized List<FormView> getViews() {
        return new ArrayList<>(views.values());
    }

    synchronized void add(FormView view) {
        views.put(view.getPageId(), view);
    }

    synchronized void remove(FormView view) {
        views.remove(view.getPageId());
    }
}
