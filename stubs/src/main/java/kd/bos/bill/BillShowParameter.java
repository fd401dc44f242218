// Host platform stand-in: how a bill form is to be opened (which record).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The stand-in keeps no status here (IBillView.setBillStatus shows it). */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
