// Host platform stand-in: show types of a form.
package kd.bos.form;

public enum ShowType {
    Modal
}
