// Host platform stand-in: the platform's client part, a command runner driving forms.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;

/**
 * Runs commands on forms, one a line ('#' starts a comment), from a script file (args[0]) or
 * standard input, and after each prints what the views newly showed, each line prefixed by the
 * form id:
 * <pre>
 * open FORM [key=value ...]     a new root page (pk=ID opens a bill's record); "open in FORM ..." opens
 *                               it as a child of the current view. Values: 12 is an Integer, "12" text.
 * go FORM                       the newest open view of that form becomes current
 * set FIELD VALUE [ROW]         a user's edit
 * row ENTRY ROW                 an entry row click
 * click KEY                     a button click
 * item TOOLBAR ITEM             a toolbar item click
 * operate OPKEY                 an operation
 * select PK ...                 selects list rows
 * event CONTROL NAME JSON       a custom control's event
 * upload PANEL PATH             a file uploaded into an attachment panel
 * answer OK|Cancel|Yes|No       answers the waiting confirm box
 * close                         closes the current view (its parent becomes current)
 * show FIELD|ENTRY              prints a value or an entry's rows
 * wait SECONDS                  lets background tasks run
 * </pre>
 * A form a plug-in shows becomes current; when the current view closes, its parent does.
 */
public class Host {

    private FormView current;

    private final Set<FormView> known = new LinkedHashSet<>();

    /** The current view (null before the first open). */
    public FormView current() {
        return current;
    }

    /**
     * Runs one command line; returns the lines to print: what the views newly showed, then what the
     * command printed itself (show), or "exception: ..." when it failed.
     */
    public List<String> run(String line) throws Exception {
        List<String> out = new ArrayList<>();
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return out;
        }
        List<String> t = tokens(trimmed);
        List<FormView> before = SessionManager.getCurrent().getViews();
        try {
            command(t, trimmed, out);
        } catch (Exception e) {
            e.printStackTrace();
            out.add("exception: " + e);
        }
        List<FormView> open = SessionManager.getCurrent().getViews();
        for (FormView v : open) {
            if (!before.contains(v)) {
                current = v;
            }
        }
        while (current != null && current.isClosed()) {
            current = current.getParentView();
        }
        known.addAll(open);
        List<String> shownLines = new ArrayList<>();
        for (FormView v : new ArrayList<>(known)) {
            for (String shown : v.takeShown()) {
                shownLines.add(v.getFormShowParameter().getFormId() + ": " + shown);
            }
            if (v.isClosed()) {
                known.remove(v);
            }
        }
        out.addAll(0, shownLines);
        return out;
    }

    private void command(List<String> t, String line, List<String> out) throws Exception {
        switch (t.get(0)) {
            case "open":
                open(t);
                break;
            case "go":
                for (FormView v : SessionManager.getCurrent().getViews()) {
                    if (v.getFormShowParameter().getFormId().equals(t.get(1))) {
                        current = v;
                    }
                }
                break;
            case "set":
                view().edit(t.get(1), unquote(t.get(2)), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                break;
            case "row":
                view().rowClick(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "click":
                view().click(t.get(1));
                break;
            case "item":
                view().itemClick(t.get(1), t.get(2));
                break;
            case "operate":
                view().operate(t.get(1));
                break;
            case "select":
                Object[] pks = t.subList(1, t.size()).stream().map(Long::valueOf).toArray();
                view().getBillList().select(pks);
                break;
            case "event":
                view().customEvent(t.get(1), t.get(2), line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "{}");
                break;
            case "upload":
                view().upload(t.get(1), new File(unquote(t.get(2))));
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(t.get(1)));
                break;
            case "close":
                view().close();
                break;
            case "show":
                show(t.get(1), out);
                break;
            case "wait":
                Thread.sleep((long) (Double.parseDouble(t.get(1)) * 1000));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + t.get(0));
        }
    }

    private FormView view() {
        if (current == null) {
            throw new IllegalStateException("no open view");
        }
        return current;
    }

    private void open(List<String> t) {
        boolean child = t.size() > 1 && "in".equals(t.get(1));
        int i = child ? 2 : 1;
        String formId = t.get(i);
        FormMeta meta = FormMeta.get(formId);
        FormShowParameter p = meta != null && "bill".equals(meta.kind) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        for (String kv : t.subList(i + 1, t.size())) {
            String key = kv.substring(0, kv.indexOf('='));
            String value = kv.substring(kv.indexOf('=') + 1);
            if ("pk".equals(key) && p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(Long.valueOf(value));
            } else if (value.startsWith("\"")) {
                p.setCustomParam(key, unquote(value));
            } else {
                p.setCustomParam(key, value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
            }
        }
        current = FormView.open(p, child ? current : null);
    }

    /** Answers the current view's confirm box, else the newest one waiting. */
    private void answer(MessageBoxResult result) {
        FormView target = null;
        for (FormView v : SessionManager.getCurrent().getViews()) {
            target = v.hasConfirm() ? v : target;
        }
        target = current != null && current.hasConfirm() ? current : target;
        if (target == null) {
            throw new IllegalStateException("no confirm box waits for an answer");
        }
        target.answer(result);
    }

    private void show(String key, List<String> out) {
        FormDataModel model = view().getModel();
        if (model.getDataEntityType().getEntries().containsKey(key)) {
            int i = 0;
            for (DynamicObject row : model.getEntryEntity(key)) {
                out.add(key + "[" + i++ + "]: " + text(row));
            }
        } else {
            Object v = model.getValue(key);
            out.add(key + " = " + (v instanceof DynamicObject ? text((DynamicObject) v) : v));
        }
    }

    /** A record as "id=.. field=value ..." (a referenced record by its id). */
    private static String text(DynamicObject row) {
        StringBuilder sb = new StringBuilder("id=" + row.getPkValue());
        for (String name : row.getDataEntityType().getProperties().keySet()) {
            if ("id".equals(name)) {
                continue;
            }
            Object v = row.get(name);
            sb.append(' ').append(name).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return sb.toString();
    }

    /** Splits a line at blanks outside double quotes (the quotes stay). */
    private static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (Character.isWhitespace(c) && !quoted) {
                if (sb.length() > 0) {
                    t.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                quoted ^= c == '"';
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            t.add(sb.toString());
        }
        return t;
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host host = new Host();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            host.run(line).forEach(out::println);
        }
        System.exit(0);
    }
}
