/* Stand-in for the host platform (kd.bos): builders of client actions. */
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public final class ClientActions {
    private ClientActions() {
    }

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
