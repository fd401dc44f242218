// Host platform stand-in: files uploaded into an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * The urls are the files' data maps (name, type, size, url, createdate).
 */
public class UploadEvent extends EventObject {

    private final Object[] urls;

    private boolean cancel;

    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
