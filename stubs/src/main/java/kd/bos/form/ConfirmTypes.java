// Host platform stand-in: kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
