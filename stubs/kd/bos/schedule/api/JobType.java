/* Stand-in for the host platform (kd.bos): the kind of a background job. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
