/* Stand-in for the host platform (kd.bos): builds show parameters. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list of the entity, shown modal. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7ListType, boolean showApproved) {
        // f7ListType and showApproved are ignored in this stub; the platform applies them to the
        // list it opens.
        return createShowListForm(formId, isMultiSelect);
    }
}
