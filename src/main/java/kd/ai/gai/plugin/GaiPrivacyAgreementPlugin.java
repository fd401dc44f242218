/*
 * Drives a modal agreement dialog whose custom param agreementType selects the tenant or the user
 * agreement. On creation, the text and version for that type are read from the classpath resource
 * AgreementContent.json into the Html control agreement. The buttons shown depend on the type and,
 * for the user agreement, on whether the current user already agreed. Agreeing, or withdrawing the
 * user agreement, saves or deletes an agreement record and returns a status string to the opener,
 * and the dialog then closes. The version travels from loading to saving in the Html control's
 * custom properties.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.IOUtils;

public class GaiPrivacyAgreementPlugin extends AbstractFormPlugin {
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
    private static final String BTN_AGREE = "btnok";
    private static final String BTN_DISAGREE = "btncancel";
    private static final String BTN_AGREEMENT_CANCEL = "btnagreementcancel";
    private static final String BTN_CLOSE = "btnclose";
    private static final String AGREEMENT_TYPE = "agreementType";
    private static final String TENANT_AGREEMENT = "tenantAgreement";
    private static final String USER_AGREEMENT = "userAgreement";
    private static final String AGREEMENT_CONTENT = "agreement";
    private static final String AGREEMENT_VERSION = "version";

    private static final String PARAM_AGREEMENT_TYPE = "agreementType";

    @Override
    public void registerListener(EventObject e) {
        // Only the agree and withdraw buttons get click listeners here.
        this.addClickListeners(BTN_AGREE, BTN_AGREEMENT_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String agreementType = (String) fsp.getCustomParam(AGREEMENT_TYPE);
        // Content is loaded before the type checks; it returns false for an empty type, so one
        // fallback covers both cases.
        boolean fillAgreementResult = fillAgreementContent(agreementType);
        // With no type, or content that could not be loaded, only the close button is left.
        if (StringUtils.isEmpty(agreementType) || !fillAgreementResult) {
            this.getView().setVisible(Boolean.TRUE, BTN_CLOSE);
            this.getView().setVisible(Boolean.FALSE, BTN_AGREE, BTN_DISAGREE, BTN_AGREEMENT_CANCEL);
            return;
        }
        if (TENANT_AGREEMENT.equals(agreementType)) {
            this.getView().setFormTitle(new LocaleString("服务协议"));
            this.getView().setVisible(Boolean.TRUE, BTN_AGREE, BTN_DISAGREE);
            this.getView().setVisible(Boolean.FALSE, BTN_CLOSE, BTN_AGREEMENT_CANCEL);
        } else if (USER_AGREEMENT.equals(agreementType)) {
            this.getView().setFormTitle(new LocaleString("隐私政策"));
            long currUserId = RequestContext.get().getCurrUserId();
            // A user who already agreed sees withdraw and close, and one who has not sees agree
            // and disagree.
            boolean isUserAgree = GaiUtils.isUserAgree(currUserId);
            this.getView().setVisible(isUserAgree, BTN_AGREEMENT_CANCEL, BTN_CLOSE);
            this.getView().setVisible(!isUserAgree, BTN_AGREE, BTN_DISAGREE);
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String agreementType = (String) fsp.getCustomParam(AGREEMENT_TYPE);
            // Agree saves a positive record for whichever type was opened, while withdraw only
            // acts for the user agreement.
            if (BTN_AGREE.equals(key)) {
                saveAgreementStatus(agreementType, Boolean.TRUE);
            } else if (BTN_AGREEMENT_CANCEL.equals(key) && USER_AGREEMENT.equals(agreementType)) {
                saveAgreementStatus(USER_AGREEMENT, Boolean.FALSE);
            }
            // The dialog closes after any button click, including one that saved nothing.
            this.getView().close();
        }
    }

    private void saveAgreementStatus(String agreementType, boolean isAgree) {
        if (TENANT_AGREEMENT.equals(agreementType)) {
            // Each tenant agreement inserts a new record with tenant, user, flag and time rather
            // than updating an earlier one.
            DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_TENANT_AGREEMENT);
            tenantAgreement.set("tenantid", RequestContext.get().getTenantId());
            tenantAgreement.set("user", RequestContext.get().getCurrUserId());
            tenantAgreement.set("isagree", isAgree);
            tenantAgreement.set("agreetime", new Date());
            Html agreement = this.getControl(AGREEMENT_CONTENT);
            Map<String, Object> agreementCustomProperties = agreement.getCustomProperties();
            // The version is written only when fillAgreementContent stored one in the control's
            // custom properties.
            if (agreementCustomProperties != null && agreementCustomProperties.containsKey(AGREEMENT_VERSION)) {
                tenantAgreement.set("version", agreementCustomProperties.get(AGREEMENT_VERSION));
            }
            SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
            // From click this is only reached with true, so the parent receives tenantAgree; false
            // would send null.
            this.getView().returnDataToParent(isAgree ? "tenantAgree" : null);
        } else if (USER_AGREEMENT.equals(agreementType)) {
            long currUserId = RequestContext.get().getCurrUserId();
            //用户撤回已同意的协议内容
            if (!isAgree) {
                // Withdrawal deletes every user-agreement row for the current user and returns
                // userDisagree, the value closedCallBack in the assistant plugin maps to userAgree
                // false.
                DeleteServiceHelper.delete(ENTITY_USER_AGREEMENT, new QFilter[]{new QFilter("user", "=", currUserId)});
                this.getView().returnDataToParent("userDisagree");
                return;
            }
            DynamicObject userAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_AGREEMENT);
            // Agreement adds a new row for the user, marked agreed with the time and any loaded
            // version.
            userAgreement.set("user", currUserId);
            userAgreement.set("isagree", Boolean.TRUE);
            userAgreement.set("agreetime", new Date());
            Html agreement = this.getControl(AGREEMENT_CONTENT);
            Map<String, Object> agreementCustomProperties = agreement.getCustomProperties();
            if (agreementCustomProperties != null && agreementCustomProperties.containsKey(AGREEMENT_VERSION)) {
                userAgreement.set("version", agreementCustomProperties.get(AGREEMENT_VERSION));
            }
            SaveServiceHelper.save(new DynamicObject[]{userAgreement});
            this.getView().returnDataToParent("userAgree");
        }
    }

    private boolean fillAgreementContent(String agreementType) {
        if (StringUtils.isEmpty(agreementType)) {
            return false;
        }
        // The resource is a JSON object keyed by agreement type, each entry holding content and an
        // optional version; try-with-resources closes the stream.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("AgreementContent.json")) {
            String jsonStr = IOUtils.toString(inputStream, "UTF-8");
            JSONObject jsonObject = JSONObject.parseObject(jsonStr);
            JSONObject agreement = jsonObject.getJSONObject(agreementType);
            // A type missing from the file, or an entry with empty content, returns false and
            // leaves only the close button.
            if (agreement == null) {
                return false;
            }
            String agreementContent = agreement.getString("content");
            if (StringUtils.isEmpty(agreementContent)) {
                return false;
            }
            Html agreementHtml = this.getControl(AGREEMENT_CONTENT);
            String version = agreement.getString("version");
            // Custom properties are set only when a version exists, which saveAgreementStatus
            // checks before writing one.
            if (StringUtils.isNotEmpty(version)) {
                Map<String, Object> customProperties = new HashMap<>(1);
                customProperties.put(AGREEMENT_VERSION, version);
                agreementHtml.setCustomProperties(customProperties);
            }

            agreementHtml.setConent(agreementContent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
