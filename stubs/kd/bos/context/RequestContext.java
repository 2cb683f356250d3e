// Stand-in for the host platform (kd.bos): the request context, one for the whole run, set by the launcher.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext("tenant", 0L);

    private final String tenantId;
    private final long currUserId;

    public RequestContext(String tenantId, long currUserId) {
        this.tenantId = tenantId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
