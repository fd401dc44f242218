/*
 * Runs the AI assistant side panel held in the custom control gpt_gai. On page creation it builds
 * the initial config, turns the panel off when the user lacks permission, and pushes the config to
 * the control. After that, the control raises custom events. The event name selects a
 * RequestActionType and the event arguments carry JSON. invokeCustomEvent looks up the chat
 * Context by the chatSessionId in the page cache, hands the request to GaiUtils, HandlerFactory or
 * a form opener, and sends any non-empty result map back to the control. The page cache also holds
 * the panel's shown state and a guard flag for the agreement dialog, which closedCallBack clears
 * when it reports the user's choice.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ProcessData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiAssistantPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(GaiAssistantPlugin.class);
    /**
     * Page-cache key for the panel's shown state, first written from the config's switchSide value
     * and later replaced by statusChanged events.
     */
    private static final String CONTROL_VISIBLE_STATUS = "control_visible_status";

    @Override
    public void afterCreateNewData(EventObject e) {
        Long userId = RequestContext.get().getCurrUserId();
        // Builds the root-page context for this panel; its cross-page data and chat session id
        // feed the initial config built next.
        RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(getView());
        Map<String, String> crossPageData = rootPageIdContext.getData();
        GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, getView(), rootPageIdContext.getChatSessionId());
        boolean permissionShow = GaiUtils.canOpenSide(userId);
        // Without permission the icon and side switch are turned off and the control hidden, but
        // the config is still pushed below so the control receives the off state.
        if (!permissionShow) {
            gaiInitConfig.setShowIcon(false);
            gaiInitConfig.setSwitchSide(false);
            this.getView().setVisible(false, "gpt_gai");
            // The licence tip is shown only when the panel was opened from the form designer,
            // where the custom param formId is bos_devpn_formdesign.
            if (isFormDev()) {
                log.info("GAI TEMP show tips");
                this.getView().showMessage(ResManager.loadKDString("当前功能依赖GPT开发平台许可，请联系管理员。", "gai.plugin.000011", "ai-gai-core"));
            }
        }
        CustomControl ctrl = this.getControl("gpt_gai");
        // Guarded so the initial push is skipped when no control is found under that key.
        if (ctrl != null) {
            ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
        }
        // Stores the switchSide value as text, so the cached state starts out matching what the
        // control was just given.
        getView().getPageCache().put(CONTROL_VISIBLE_STATUS, String.valueOf(gaiInitConfig.getSwitchSide()));
    }


    public boolean isFormDev() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        // A missing or empty formId param gives false, as does any other form id.
        if (StringUtils.isNotEmpty(formId) && formId.equals("bos_devpn_formdesign")) {
            return true;
        }
        return false;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();

        // Only events raised by the assistant control are dispatched; events from other controls
        // are ignored.
        if (key.equals("gpt_gai")) {

            invokeCustomEvent(eventName, eventArgs);
        }
    }

    private void invokeCustomEvent(String eventName, String eventArgs) {
        // valueOf throws IllegalArgumentException for a name matching no constant, so the control
        // must send exact enum names.
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);
        JSONObject requestData = JSON.parseObject(eventArgs);
        CustomControl customControl = this.getControl("gpt_gai");
        Map<String, Object> resultMap = new HashMap<>();
        String chatSessionId = this.getView().getPageCache().get("chatSessionId");
        // The session id comes from the page cache; the Context fetched here is shared by every
        // case except stopStream, which looks up its own.
        Context context = FlowCacheData.getContext(chatSessionId);
        switch (requestActionType) {
            case initial:
                GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
                // The user flag is read for the session context's user, while the tenant flag
                // below uses the current request's tenant.
                gaiInitConfig.setUserAgree(GaiUtils.isUserAgree(context.getUserId()));
                boolean isTenantAgree = GaiUtils.isTenantAgree(RequestContext.get().getTenantId());
                //如果租户未同意协议，则不显示ai中枢悬浮按钮
                if (!isTenantAgree) {
                    gaiInitConfig.setShowIcon(Boolean.FALSE);
                    RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(this.getView());
                    // With the icon hidden, the same config is also sent as JSON to the GaiService
                    // sideBarInit business service under the root page id.
                    DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", rootPageIdContext.getRootPageId(), JSON.toJSONString(gaiInitConfig));
                }
                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
                // The context is written back to the flow cache before any process is started with
                // it.
                FlowCacheData.putContext(chatSessionId, context);
                GaiUtils.startProcessIfHas(context, this.getView());
                break;
            case newChat:
                GaiUtils.newContextInSlide(this.getView());
                break;
            case chat:
                // The business page id is refreshed before the handler runs, so the context refers
                // to the page currently shown.
                GaiUtils.refreshBizPageId(context, this.getView());
                String processId = (String) requestData.getOrDefault("processId", "");
                String input = (String) requestData.getOrDefault("input", "");
                ChatMessage chatMessage = new ChatMessage();
                // An empty processId maps to 0; "42" becomes 42L, and a non-numeric value makes
                // parseLong throw.
                chatMessage.setProcessId(StringUtils.isEmpty(processId) ? 0 : Long.parseLong(processId));
                chatMessage.setUserInput(input);
                chatMessage.setChatSessionId(chatSessionId);
                HandlerFactory.runHandler(context, chatMessage);
                break;
            case openWorkFlow:
                String crossPageData = requestData.getString("crossPageData");
                String appNumber = (String) requestData.get("appNumber");
                String source = (String) requestData.get("source");
                String entityNumber = (String) requestData.get("entityNumber");
                String caption = (String) requestData.get("caption");
                // All five values go to GaiUtils.openApp as they are; absent keys arrive as null.
                GaiUtils.openApp(this.getView(),
                        caption,
                        appNumber,
                        source,
                        entityNumber,
                        crossPageData);
                break;
            case getProcessList:
                GaiUtils.refreshBizPageId(context, this.getView());
                List<ProcessData> processDataList = context.getFlowList();
                resultMap = ResultVoHelper.buildProcessList(processDataList);
                break;
            case stopStream:
                String id = requestData.getString("id");
                String taskId = requestData.getString("taskId");
                String flowId = requestData.getString("flowId");
                // A stop request names its own session through id, so the context is replaced
                // rather than taken from this page's session.
                context = FlowCacheData.getContext(id);
                StopStreamMessage stopStreamMessage = new StopStreamMessage();
                stopStreamMessage.setTaskId(taskId);
                stopStreamMessage.setFlowId(StringUtils.isEmpty(flowId) ? 0 : Long.parseLong(flowId));
                HandlerFactory.runHandler(context, stopStreamMessage);
                // Returns at once, so a stop never pushes data to the control.
                return;
            case showBillForm:
                String appId = requestData.getString("appId");
                String billFormId = requestData.getString("billFormId");
                String billPkId = requestData.getString("billPkId");
                String crossPageDataS = requestData.getString("crossPageData");
                // All three ids are required; if any is empty, an INPUT_NOT_EMPTY_ERROR message
                // goes to the control and no form opens.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId)) {
                    resultMap = ResultVoHelper.buildErrMsg(Errors.INPUT_NOT_EMPTY_ERROR);
                    break;
                }
                GaiUtils.showBillForm(this.getView(), appId, billFormId, billPkId, crossPageDataS);
                break;
            case forward:
                ForwardType forwardType = ForwardType.valueOf(requestData.getString("type"));
                // Only javaAction is handled; any other forward type leaves the result empty.
                if (ForwardType.javaAction == forwardType) {
                    // actionKey and forwardMsgKey name page-cache entries that hold the serialized
                    // client actions and the forward message.
                    String actionString = this.getView().getPageCache().get(requestData.getString("actionKey"));
                    String forwardMsgString = this.getView().getPageCache().get(requestData.getString("forwardMsgKey"));
                    String bizPageId = GaiUtils.getCurrentBizPageId(this.getView());
                    if (StringUtils.isNotEmpty(actionString)) {
                        // The cached action list is replayed on the business page through a
                        // sendDynamicFormAction client action carrying that page's id.
                        List<Object> actionResult = SerializationUtils.fromJsonString(actionString, List.class);
                        Map<String, Object> arg = new HashMap<>(3);
                        arg.put("pageId", bizPageId);
                        arg.put("actions", actionResult);
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        proxy.addAction("sendDynamicFormAction", arg);
                    }
                    // The forward message goes to HandlerFactory.callback whether or not any
                    // actions were cached.
                    ForwardMessage forwardMessage = JSON.parseObject(forwardMsgString, ForwardMessage.class);
                    HandlerFactory.callback(forwardMessage);
                }
                break;
            case statusChanged:
                //缓存侧边栏的显示状态
                this.getView().getPageCache().put(CONTROL_VISIBLE_STATUS, requestData.getString("gaiShowStatus"));
                break;
            case showAgreement:
                String pageId = this.getView().getPageCache().get("showAgreement");
                //避免重复请求协议弹窗
                if (StringUtils.isNotEmpty(pageId)) {
                    break;
                }
                this.getView().getPageCache().put("showAgreement", "true");
                // Opens the privacy agreement form modally as a user agreement; closing it calls
                // closedCallBack with action id agreementClose.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
                fsp.setCustomParam("agreementType", "userAgreement");
                this.getView().showForm(fsp);
            default:
                resultMap = new HashMap<>();
        }
        // Cases that leave the map empty send nothing to the control.
        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Cleared on every close, whatever the action id, so a later showAgreement can open the
        // dialog again.
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            CustomControl customControl = this.getControl("gpt_gai");
            Object returnData = evt.getReturnData();
            // A dialog closed without returning data leaves the control unchanged.
            if (returnData == null) {
                return;
            }
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            // The agreement form returns userAgree or userDisagree; any other value leaves
            // userAgree unset on the fresh config.
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(Boolean.TRUE);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(Boolean.FALSE);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        }
    }
}
