/* Stand-in for the host platform (kd.bos): which app parameters to read (app, view type, org). */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
