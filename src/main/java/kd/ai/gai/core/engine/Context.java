package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * A chat session: its user, the page and custom control that get the results, the app of the
 * business page beside it, and the exchanges so far.
 */
public class Context {

    private final String chatSessionId;
    private final long userId;
    private final String pageId;
    private String controlKey;
    private String bizAppId;
    private final List<Map<String, String>> history = new ArrayList<>();

    public Context(String chatSessionId, long userId, String pageId, String controlKey) {
        this.chatSessionId = chatSessionId;
        this.userId = userId;
        this.pageId = pageId;
        this.controlKey = controlKey;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public long getUserId() {
        return userId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /** A copy of the exchanges so far, oldest first: {input, output}. */
    public synchronized List<Map<String, String>> getHistory() {
        return new ArrayList<>(history);
    }

    public synchronized void addHistory(String input, String output) {
        Map<String, String> exchange = new LinkedHashMap<>(2);
        exchange.put("input", input);
        exchange.put("output", output);
        history.add(exchange);
    }

    /** Sets the result on the custom control of the session's page; nothing when it is gone. */
    public void send(Map<String, Object> result) {
        if (pageId == null || controlKey == null) {
            return;
        }
        IFormView view = SessionManager.getCurrent().getView(pageId);
        CustomControl control = view == null ? null : view.getControl(controlKey);
        if (control != null) {
            control.setData(result);
        }
    }

    /** The published processes of the business page's app. */
    public List<ProcessData> getFlowList() {
        return ProcessService.getProcessListDataByAppid(bizAppId);
    }
}
