/* Stand-in for the host platform (kd.bos): the fields an operation loads; plug-ins add theirs. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class PreparePropertysEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<String> fieldKeys = new ArrayList<>();

    public PreparePropertysEventArgs(Object source) {
        super(source);
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
