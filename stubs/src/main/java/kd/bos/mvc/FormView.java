// Host platform stand-in: the view of an open form (serves IFormView and IBillView).
package kd.bos.mvc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.metadata.FormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * An open form: its metadata, plug-ins (in metadata order), data model, controls and page cache.
 * The user's actions (edit, click, itemClick, operate, rowClick, customEvent, upload, answer,
 * close) raise the plug-ins' events in the platform's order. Everything the view shows is recorded
 * as lines ("tip: ..", "form: <id> {params}", "data <key>: <json>", "closed"...), read with
 * takeShown() and getShownLines().
 */
public class FormView implements IBillView {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");

    private final FormMeta meta;

    private final FormShowParameter param;

    private final FormView parent;

    private final FormDataModel model;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new ConcurrentHashMap<>();

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    private final List<String> shown = new ArrayList<>();

    private int taken;

    private volatile boolean closed;

    private volatile Object returnData;

    private volatile ConfirmCallBackListener confirm;

    /** The bill status set by a plug-in; in VIEW the save operation writes nothing. */
    private BillOperationStatus status;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormMeta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.model = new FormDataModel(this, meta.getEntityType());
    }

    /**
     * Opens a form (a child of parent, or a root page when parent is null): creates its plug-ins,
     * raises registerListener, then afterCreateNewData for new data (a bill with a pk loads the
     * record instead), then beforeBindData and afterBindData.
     */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormMeta meta = FormMeta.get(param.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form: " + param.getFormId());
        }
        if ("bill".equals(meta.kind) && !(param instanceof BillShowParameter)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(param.getFormId());
            bill.setCaption(param.getCaption());
            bill.getOpenStyle().setShowType(param.getOpenStyle().getShowType());
            bill.setCloseCallBack(param.getCloseCallBack());
            bill.getCustomParams().putAll(param.getCustomParams());
            param = bill;
        }
        FormView view = new FormView(meta, param, parent);
        SessionManager.getCurrent().add(view);
        view.start();
        return view;
    }

    private void start() {
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, meta.entityId);
        if (data != null) {
            model.setDataEntity(data);
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
        bind();
    }

    private void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Raises an event on every plug-in, in order. */
    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Records a line of what the view shows. */
    public void record(String line) {
        synchronized (shown) {
            shown.add(line);
        }
    }

    /** What the view showed since the last call. */
    public List<String> takeShown() {
        synchronized (shown) {
            List<String> lines = new ArrayList<>(shown.subList(taken, shown.size()));
            taken = shown.size();
            return lines;
        }
    }

    /** Everything the view showed since it opened. */
    public List<String> getShownLines() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** True while a confirm box with a listener waits for an answer. */
    public boolean hasConfirm() {
        return confirm != null;
    }

    /** The list of a list form, or null. */
    public BillList getBillList() {
        for (Map.Entry<String, FormMeta.ControlMeta> c : meta.controls.entrySet()) {
            if ("billlist".equals(c.getValue().type)) {
                return getControl(c.getKey());
            }
        }
        return null;
    }

    // ---- the user's actions

    /**
     * A user's edit: beforeFieldPostBack (cancel keeps the old value), then setValue, which raises
     * propertyChanged. A row (>= 0) of an entry's field becomes that entry's current row first.
     */
    public void edit(String key, Object value, int row) {
        Control c = getControl(key);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c == null ? this : c, key, value);
        fire(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return;
        }
        String entry = model.entryOf(key);
        if (row < 0 || entry == null) {
            model.setValue(key, value);
        } else {
            model.setEntryCurrentRowIndex(entry, row);
            model.setValue(key, value, row);
        }
    }

    /** A button click: click on its listeners, then its operation. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control: " + key);
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : c.getClickListeners()) {
            l.click(e);
        }
        FormMeta.ControlMeta cm = meta.controls.get(key);
        if (cm != null && cm.op != null && !cm.op.isEmpty()) {
            operate(cm.op);
        }
    }

    /** A toolbar item click: beforeItemClick (cancel stops), itemClick, then its operation. */
    public void itemClick(String toolbar, String item) {
        Toolbar t = getControl(toolbar);
        FormMeta.ControlMeta cm = meta.controls.get(toolbar);
        String op = cm == null ? null : cm.items.get(item);
        BeforeItemClickEvent before = new BeforeItemClickEvent(t, item, op);
        for (ItemClickListener l : t.getItemClickListeners()) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(t, item, op);
        for (ItemClickListener l : t.getItemClickListeners()) {
            l.itemClick(e);
        }
        if (op != null && !op.isEmpty()) {
            operate(op);
        }
    }

    /**
     * Runs an operation: beforeDoOperation (cancel stops), its work, then afterDoOperation with a
     * successful result (a delete's: the deleted primary keys). Its type and entry come from the
     * metadata; an undeclared key does nothing, a close closes the view.
     */
    public void operate(String opKey) {
        FormMeta.OpMeta om = meta.operations.get(opKey);
        String type = om == null ? "donothing" : om.type;
        String entry = om == null ? null : om.entry;
        FormOperate op;
        switch (type) {
            case "newentry":
                op = new NewEntry(opKey, entry);
                break;
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
            case "copyentryrow":
                op = new EntryGridOperate(opKey, entry);
                break;
            case "delete":
                op = new Delete(opKey);
                break;
            case "save":
            case "refresh":
                op = new FormOperate(opKey);
                break;
            default:
                op = new Donothing(opKey);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        List<Object> done = new ArrayList<>();
        switch (type) {
            case "newentry":
                model.insertEntryRow(entry, model.getEntryRowCount(entry));
                break;
            case "deleteentry":
                if (row >= 0) {
                    model.deleteEntryRow(entry, row);
                }
                break;
            case "moveentryup":
                model.moveEntryRow(entry, row, row - 1);
                break;
            case "moveentrydown":
                model.moveEntryRow(entry, row, row + 1);
                break;
            case "copyentryrow":
                if (row >= 0) {
                    model.copyEntryRow(entry, row);
                }
                break;
            case "save":
                if (status != BillOperationStatus.VIEW) {
                    save();
                }
                break;
            case "close":
                close();
                break;
            case "delete":
                done = delete();
                break;
            case "refresh":
                refresh();
                break;
            default:
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, new OperationResult(true, "", done, new ArrayList<>()));
        fire(p -> p.afterDoOperation(after));
    }

    private void save() {
        DynamicObject data = model.getDataEntity(true);
        SaveServiceHelper.save(new DynamicObject[] {data});
        if (param instanceof BillShowParameter) {
            ((BillShowParameter) param).setPkId(data.getPkValue());
        }
        showSuccessNotification("保存成功");
    }

    /** Deletes the list's selected records; returns their primary keys. */
    private List<Object> delete() {
        BillList list = getBillList();
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        BusinessDataWriter.delete(model.getDataEntityType(), pks);
        list.select();
        return Arrays.asList(pks);
    }

    /** Reloads a saved record, then binds again. */
    private void refresh() {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), meta.entityId);
        if (data != null) {
            model.setDataEntity(data);
        }
        bind();
    }

    /** An entry row click: the row becomes current, then entryRowClick. */
    public void rowClick(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = getControl(entry);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : grid.getRowClickListeners()) {
            l.entryRowClick(e);
        }
    }

    /** An event of a custom control: customEvent on every plug-in. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control c = getControl(key);
        CustomEventArgs e = new CustomEventArgs(c == null ? this : c, key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /**
     * An upload of a file into an attachment panel: the file goes to the temp-file cache, then
     * beforeAttachmentUpload (cancel), upload (cancel), then the panel's data gains
     * {name, type (extension), size (Integer), url, createdate (Long)}.
     */
    public void upload(String panelKey, File file) throws IOException {
        AttachmentPanel panel = getControl(panelKey);
        String name = file.getName();
        Map<String, Object> att = new LinkedHashMap<>();
        att.put("name", name);
        att.put("type", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        att.put("size", (int) file.length());
        try (InputStream in = new FileInputStream(file)) {
            att.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200));
        }
        att.put("createdate", System.currentTimeMillis());
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(att);
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(panel, files);
        for (BeforeAttachmentUploadListener l : panel.getBeforeUploadListeners()) {
            l.beforeAttachmentUpload(before);
        }
        if (before.isCancel()) {
            showTipNotification(before.getMsg());
            return;
        }
        files.removeAll(before.getCancelAttachments());
        UploadEvent e = new UploadEvent(panel, files.toArray());
        for (UploadListener l : panel.getUploadListeners()) {
            l.upload(e);
        }
        if (e.isCancel()) {
            showTipNotification(e.getCancelMsg());
            return;
        }
        panel.getAttachmentData().addAll(files);
    }

    /** Answers the waiting confirm box: confirmCallBack on every plug-in. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirm;
        if (l == null) {
            throw new IllegalStateException("no confirm box waits for an answer");
        }
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        fire(p -> p.confirmCallBack(e));
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c != null) {
                Control old = controls.putIfAbsent(key, c);
                c = old == null ? c : old;
            }
        }
        return (T) c;
    }

    /** A control from the metadata; a field's control for a field key (a grid for an entry); else null. */
    private Control newControl(String key) {
        FormMeta.ControlMeta cm = meta.controls.get(key);
        if (cm != null) {
            switch (cm.type) {
                case "button":
                    return new Button(key, this);
                case "toolbar":
                    return new Toolbar(key, this);
                case "entrygrid":
                    return new EntryGrid(key, this);
                case "custom":
                    return new CustomControl(key, this);
                case "attachment":
                    return new AttachmentPanel(key, this);
                case "html":
                    return new Html(key, this);
                case "billlist":
                    return new BillList(key, this);
                default:
                    return new Control(key, this);
            }
        }
        FieldProp field = meta.findField(key);
        if (field == null) {
            return null;
        }
        return field.isEntry() ? new EntryGrid(key, this)
                : "combo".equals(field.getType()) ? new ComboEdit(key, this) : new FieldEdit(key, this);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    /** IClientViewProxy: its actions are recorded as "action NAME: json". */
    @Override
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        IClientViewProxy proxy = (name, arg) -> record("action " + name + ": " + JSON.toJSONString(arg));
        return type.cast(proxy);
    }

    /** Closes the view; with a close callback, raises closedCallBack on the parent's plug-in. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        record("closed");
        SessionManager.getCurrent().remove(this);
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(cb.getClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Opens the form at once as a child of this view. */
    @Override
    public void showForm(FormShowParameter parameter) {
        record("form: " + parameter.getFormId() + " " + JSON.toJSONString(parameter.getCustomParams())
                + (parameter.getCaption() == null ? "" : " caption: " + parameter.getCaption()));
        // This stub opens the child at once, inside the caller's call, so the child's open events
        // run before showForm returns. In the platform the form is only shown on the client after
        // the current request returns.
        open(parameter, this);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    /**
     * This stub's updateView has an empty body, so nothing is pushed anywhere; in the platform it
     * sends the model's current values to the client so the page shows them.
     */
    @Override
    public void updateView() {
    }

    /**
     * This stub's updateView(key) also has an empty body; in the platform it refreshes that one
     * control on the client from the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void invokeOperation(String opKey) {
        operate(opKey);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        record("confirm: " + msg + " [" + options + "]");
    }

    /** Shows a confirm box that waits for answer(...). */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options);
        confirm = listener;
    }

    @Override
    public void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // This stub ignores types and buttonNames: only the title, message, options and listener
        // reach the recorded line and the waiting answer. In the platform these choose the box's
        // buttons and their captions.
        showConfirm(title + ": " + msg, options, listener);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        record("title: " + title);
    }

    /**
     * This stub's cacheFormShowParameter has an empty body; in the platform it stores the changed
     * show parameter so later requests of the page see the change.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.status = status;
        record("status: " + status);
    }
}
