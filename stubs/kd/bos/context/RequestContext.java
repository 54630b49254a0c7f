/* Stand-in for the host platform (kd.bos): the signed-in user and org of the current request; settable. */
package kd.bos.context;

public class RequestContext {
    /**
     * One instance is shared by every thread, unlike the platform's context, which belongs to the
     * thread of the current request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private String userName = "";
    private String accountId = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    /** The address of this host, from the setting kd.host.url (this machine by default). */
    public String getClientFullContextPath() {
        return System.getProperty("kd.host.url", "http://localhost:8080/ierp/");
    }
}
