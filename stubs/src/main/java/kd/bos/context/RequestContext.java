// Host platform stand-in: the request context, from the settings.
package kd.bos.context;

/**
 * Host stand-in: the current user, tenant, org and account, read from the settings
 * gai.user.id, gai.tenant.id, gai.org.id and gai.account.id.
 */
public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("gai.user.id", "1001"));
    }

    public String getTenantId() {
        return System.getProperty("gai.tenant.id", "tenant1");
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("gai.org.id", "100000"));
    }

    public String getAccountId() {
        return System.getProperty("gai.account.id", "account1");
    }
}
