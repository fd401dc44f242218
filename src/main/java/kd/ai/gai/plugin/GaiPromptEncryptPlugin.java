/*
 * Drives a dialog that encrypts a selected GPT prompt. Choosing a prompt mirrors its text into
 * prompttext, or a fixed notice when it is already encrypted, and clears ciphertext. OK runs check
 * and then encrypt, and exit closes the view. encrypt stores the cipher in the prompt's
 * prompt_tag, flags the prompt preset and encrypted, saves it, and then shows the cipher on the
 * form.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.util.Encrypt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：GPT提示词加密插件
 *
 */
public class GaiPromptEncryptPlugin extends AbstractFormPlugin {

    /**
     * KEY_PROMPT names both the form's prompt field and the text property on the referenced
     * prompt; the last two keys are the button keys handled in click.
     */
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_PROMPT_TEXT = "prompttext";
    private static final String KEY_CIPHER_TEXT = "ciphertext";
    private static final String KEY_CANCEL = "exit";
    private static final String KEY_OK = "ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (KEY_PROMPT.equals(propertyName)) {
            DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
            if (prompt == null) {
                return;
            }
            String text = prompt.getString(KEY_PROMPT);
            // Reset on every selection so a cipher from an earlier prompt is not left beside the
            // new text.
            String cipherText = StringUtils.EMPTY;
            boolean isEncrypted = prompt.getBoolean("isencrypted");
            if (isEncrypted) {
                text = "改提示词已被加密";
            }
            this.getModel().setValue(KEY_PROMPT_TEXT, text);
            this.getModel().setValue(KEY_CIPHER_TEXT, cipherText);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case KEY_OK:
                // encrypt runs only after every check passes.
                if (this.check()) {
                    this.encrypt();
                }
                break;
            case KEY_CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void encrypt() {
        DynamicObject promptObj = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
        // The cipher is computed from the Prompt loaded through PromptService, while the save goes
        // through the full gai_prompt entity; if loadSingle returns null, nothing is saved and the
        // form stays unchanged.
        Prompt prompt = PromptService.getById((Long) promptObj.getPkValue());
        String ciphertext = Encrypt.encrypt(prompt);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(promptObj.getPkValue(), "gai_prompt");
        if (obj != null) {
            obj.set("prompt_tag", ciphertext);
            obj.set("ispreset", Boolean.TRUE);
            obj.set("isencrypted", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{obj});
            this.getModel().setValue(KEY_CIPHER_TEXT, ciphertext);
            this.getModel().setValue(KEY_PROMPT_TEXT, "改提示词已被加密");
        }
    }

    /**
     * Checks run in order (a prompt is selected, prompttext is not blank, the prompt is not yet
     * encrypted), and the first failure shows a tip and returns false.
     */
    private boolean check() {
        DynamicObject prompt = (DynamicObject) this.getModel().getValue(KEY_PROMPT);
        if (prompt == null) {
            this.getView().showTipNotification("请选择GPT提示。");
            return false;
        }
        String text = (String) this.getModel().getValue(KEY_PROMPT_TEXT);
        if (StringUtils.isBlank(text)) {
            this.getView().showTipNotification("GPT提示的提示词为空，无需加密。");
            return false;
        }
        // Needed because for an encrypted prompt prompttext holds a non-blank notice, so the blank
        // test alone would let it through.
        boolean isEncrypted = prompt.getBoolean("isencrypted");
        if (isEncrypted) {
            this.getView().showTipNotification("GPT提示的提示词已加密，无需加密。");
            return false;
        }
        return true;
    }

}
