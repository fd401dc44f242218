package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.metadata.FormMeta;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Chat sessions of pages, agreements, the licence check and opening business forms.
 */
public class GaiUtils {

    private static final String CHAT_SESSION_ID = "chatSessionId";
    private static final String CROSS_PAGE_DATA = "crossPageData";

    private GaiUtils() {
    }

    /** True when the tenant has agreed to the service agreement. */
    public static boolean isTenantAgree(String tenantId) {
        return QueryServiceHelper.exists("gai_tenant_agreement",
                new QFilter[]{new QFilter("tenantid", "=", tenantId).and("isagree", "=", Boolean.TRUE)});
    }

    /** True when the user has agreed to the privacy policy. */
    public static boolean isUserAgree(long userId) {
        return QueryServiceHelper.exists("gai_user_agreement",
                new QFilter[]{new QFilter("user", "=", userId).and("isagree", "=", Boolean.TRUE)});
    }

    /** The platform licence: is the user in the licence group of the app. */
    public static boolean canOpenSide(Long userId) {
        return LicenseServiceHelper.checkUserInGroup(userId, "gai");
    }

    /** The page id of the view's topmost parent. */
    public static String getRootPageId(IFormView view) {
        return rootView(view).getPageId();
    }

    /**
     * A new chat session for the side bar in this view: results go to its gpt_gai control, the
     * business page is its parent. The root page gets the session and the cross-page data the
     * business page (the side bar's parent, else the root page) was opened with.
     */
    public static RootPageIdContext newContextInSlide(IFormView view) {
        Context context = newContext(view, "gpt_gai");
        refreshBizPageId(context, view);
        IFormView root = rootView(view);
        IFormView bizView = view.getParentView() != null ? view.getParentView() : root;
        String crossPageData = (String) bizView.getFormShowParameter().getCustomParam(CROSS_PAGE_DATA);
        RootPageIdContext rootContext = new RootPageIdContext(root.getPageId(), context.getChatSessionId(),
                toMap(JSON.parseObject(crossPageData)));
        FlowCacheData.putRootPageIdContext(rootContext);
        return rootContext;
    }

    /** A new chat session for the prompt playground of this view. */
    public static void newContextInPrompt(IFormView view) {
        newContext(view, null);
    }

    /** The side bar's start config: the tenant's agreement shows the icon, cross-page data opens the side bar. */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView view, String chatSessionId) {
        RequestContext rc = RequestContext.get();
        GaiInitConfig config = new GaiInitConfig(chatSessionId);
        config.setShowIcon(isTenantAgree(rc.getTenantId()));
        config.setSwitchSide(crossPageData != null && !crossPageData.isEmpty());
        config.setUserAgree(isUserAgree(rc.getCurrUserId()));
        return config;
    }

    /**
     * Starts the process named in the cross-page data kept for the root page (keys processId and input,
     * as in the chat event), if any.
     */
    public static void startProcessIfHas(Context context, IFormView view) {
        RootPageIdContext rootContext = FlowCacheData.getContextByRootPageId(getRootPageId(view));
        String processId = rootContext == null ? null : rootContext.getData().get("processId");
        if (processId != null && !processId.isBlank()) {
            ChatMessage msg = new ChatMessage();
            msg.setChatSessionId(context.getChatSessionId());
            msg.setProcessId(Long.parseLong(processId));
            msg.setUserInput(rootContext.getData().get("input"));
            HandlerFactory.runHandler(context, msg);
        }
    }

    /** Points the session at the app of the current business page. */
    public static void refreshBizPageId(Context context, IFormView view) {
        IFormView bizView = SessionManager.getCurrent().getView(getCurrentBizPageId(view));
        FormMeta meta = bizView == null ? null : FormMeta.get(bizView.getFormShowParameter().getFormId());
        context.setBizAppId(meta == null ? null : meta.app);
    }

    /** The business page: the side bar's parent view, or the root page. */
    public static String getCurrentBizPageId(IFormView view) {
        IFormView parent = view.getParentView();
        return parent != null ? parent.getPageId() : getRootPageId(view);
    }

    /** Opens the form of an app with the cross-page data. */
    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber, String crossPageData) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(entityNumber);
        fsp.setCaption(caption);
        fsp.setCustomParam(CROSS_PAGE_DATA, crossPageData);
        view.showForm(fsp);
    }

    /** Opens a bill's record (a new one without a pk) with the cross-page data. */
    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId, String crossPageData) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(billFormId);
        if (billPkId != null && !billPkId.isBlank()) {
            bsp.setPkId(billPkId);
        }
        bsp.setCustomParam(CROSS_PAGE_DATA, crossPageData);
        view.showForm(bsp);
    }

    /** The object's members as texts; empty for null. */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }

    private static Context newContext(IFormView view, String controlKey) {
        String chatSessionId = UUID.randomUUID().toString();
        Context context = new Context(chatSessionId, RequestContext.get().getCurrUserId(), view.getPageId(), controlKey);
        FlowCacheData.putContext(chatSessionId, context);
        view.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
        return context;
    }

    private static IFormView rootView(IFormView view) {
        IFormView root = view;
        while (root.getParentView() != null) {
            root = root.getParentView();
        }
        return root;
    }
}
