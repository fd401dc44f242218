/*
 * Gates the generative AI home page on the tenant's data processing agreement when new data is
 * created. If the tenant has agreed, nothing happens. Otherwise a non-admin user sees an
 * information box, and an admin gets the agreement form as a modal. Each popup carries a callback
 * id, and confirmCallBack and closedCallBack match those ids. They close the page on refusal or,
 * on agreement, initialise the sidebar for the current root page.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HomePagePlugin extends AbstractFormPlugin {

    //定义form标识

    /** 租户协议 */
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    /** 用户协议 */
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
    /** form参数常量 */
    private static final String PARAM_AGREEMENT_TYPE = "agreementType";
    private static final String AGREEMENT_TYPE_TENANT = "tenantAgreement";
    private static final String AGREEMENT_TYPE_USER = "userAgreement";
    /** 隐私弹窗功能 */
    private static final String FORM_PRIVACY_POLICY = "gai_privacy_agreement";
    /** 隐私弹窗回调标识 */
    private static final String CONFIRM_AGREEMENT = "agreementConfirm";
    private static final String CLOSE_CALL_BACK_AGREEMENT = "agreementClose";

    @Override
    public void afterCreateNewData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        String tenantId = RequestContext.get().getTenantId();
        // The admin flag decides which popup is shown when the tenant has not agreed.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        //判断租户是否已经签署数据处理协议
        //如果未签署, 非管理员-提示: 未签署数据处理协议，请联系管理员签署; 管理员-弹出弹框操作签署
        boolean tenantAgree = GaiUtils.isTenantAgree(tenantId);
        // An agreed tenant needs no popup, so no callback follows.
        if (tenantAgree) {
            return;
        }
        if (!isAdmin) {
            //提示信息
            Map<Integer, String> btnNameMap = new HashMap<>(1);
            btnNameMap.put(MessageBoxResult.OK.getValue(), "我知道了");
            this.getView().showConfirm(
                    "未签署数据处理协议，请联系管理员",
                    "您的企业还未签署数据处理协议，请联系管理员进入生成式AI进行签署",
                    MessageBoxOptions.OK,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_AGREEMENT),
                    btnNameMap);
        } else {
            //显示form
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(FORM_PRIVACY_POLICY);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal calls closedCallBack on this plugin with action id agreementClose,
            // which then reads the form's return data.
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_AGREEMENT));
            //协议类型：租户协议
            fsp.setCustomParam(PARAM_AGREEMENT_TYPE, AGREEMENT_TYPE_TENANT);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CONFIRM_AGREEMENT.equals(callBackId)) {
            // Only a Cancel result closes the home page; an OK result leaves it open with no
            // further action.
            if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                //隐私弹窗-数据处理协议被拒绝，拒绝则关闭页面
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALL_BACK_AGREEMENT.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only the exact string tenantAgree counts as acceptance. Null, for example when the
            // form closes without returning data, or any other value closes the page.
            if (returnData != null && "tenantAgree".equals(returnData)) {
                // 隐私弹窗-数据处理协议：同意逻辑
                String rootPageId = GaiUtils.getRootPageId(this.getView());
                // The context cached for this root page supplies the chat session id that the
                // sidebar config is built from.
                RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
                GaiInitConfig gaiInitConfig = new GaiInitConfig(rootPageIdContext.getChatSessionId());
                gaiInitConfig.setShowIcon(true);
                // The config, with showIcon set to true, is serialised to JSON and sent to the
                // same sideBarInit service, keyed by root page id.
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", rootPageId, JSON.toJSONString(gaiInitConfig));
            } else {
                //拒绝则关闭页面
                this.getView().close();
            }
        }
    }
}
