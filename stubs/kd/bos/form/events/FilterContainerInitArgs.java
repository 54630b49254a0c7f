/* Stand-in for the host platform (kd.bos): the filter panel of a list being built: its common and fast filter columns. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> common = new ArrayList<>();
    private final List<FilterColumn> fast = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return common;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fast;
    }
}
