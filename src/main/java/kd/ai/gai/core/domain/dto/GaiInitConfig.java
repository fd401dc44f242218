package kd.ai.gai.core.domain.dto;

import kd.ai.gai.core.enuz.SLIDEENV;

/**
 * What the chat control needs when it starts: its session, whether its icon shows, whether the
 * side bar opens, the user's agreement state and where it runs. Sent as JSON.
 */
public class GaiInitConfig {

    private String chatSessionId;
    private Boolean showIcon = Boolean.TRUE;
    private Boolean switchSide = Boolean.FALSE;
    private Boolean userAgree;
    private SLIDEENV env = SLIDEENV.SIDEBAR;

    /** For JSON parsing. */
    public GaiInitConfig() {
    }

    public GaiInitConfig(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public GaiInitConfig(Boolean showIcon, Boolean switchSide, Boolean userAgree, SLIDEENV env, String chatSessionId) {
        this.showIcon = showIcon;
        this.switchSide = switchSide;
        this.userAgree = userAgree;
        this.env = env;
        this.chatSessionId = chatSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Boolean getShowIcon() {
        return showIcon;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public Boolean getSwitchSide() {
        return switchSide;
    }

    public void setSwitchSide(Boolean switchSide) {
        this.switchSide = switchSide;
    }

    public Boolean getUserAgree() {
        return userAgree;
    }

    public void setUserAgree(Boolean userAgree) {
        this.userAgree = userAgree;
    }

    public SLIDEENV getEnv() {
        return env;
    }

    public void setEnv(SLIDEENV env) {
        this.env = env;
    }
}
