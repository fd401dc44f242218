// Host platform stand-in: the control of a combo field.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mvc.FormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        view.record("combo " + key + ": " + items.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]")));
    }
}
