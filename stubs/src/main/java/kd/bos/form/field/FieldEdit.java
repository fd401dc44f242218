// Host platform stand-in: the control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

public class FieldEdit extends Control {

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }
}
