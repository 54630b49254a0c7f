/* Stand-in for the host platform (kd.bos): a background job (its task class and parameters). */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String appId;
    private long runByUserId;
    private JobType jobType;
    private String name;
    private String id;
    private String taskClassname;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
