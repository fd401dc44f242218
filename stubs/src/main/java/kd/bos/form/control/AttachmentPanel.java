// Host platform stand-in: an attachment panel.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.FormView;

/**
 * Holds the uploaded files' data: name, type, size, url, createdate.
 */
public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new CopyOnWriteArrayList<>();

    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new CopyOnWriteArrayList<>();

    private final List<Map<String, Object>> attachmentData = new CopyOnWriteArrayList<>();

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public List<BeforeAttachmentUploadListener> getBeforeUploadListeners() {
        return beforeUploadListeners;
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
