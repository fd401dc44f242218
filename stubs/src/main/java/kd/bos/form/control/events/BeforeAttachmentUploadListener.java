// Host platform stand-in: listens before files go into an attachment panel.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {

    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
