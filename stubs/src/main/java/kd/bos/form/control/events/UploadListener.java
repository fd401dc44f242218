// Host platform stand-in: listens to uploads into an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
