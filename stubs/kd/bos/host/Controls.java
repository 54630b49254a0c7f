/*
 * Stand-in for the host platform: makes the control under a key, of the type the form metadata
 * declares ("controls": key -> type), else by the field it edits; a key the form lacks has none (null).
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;

public final class Controls {
    private static final Map<String, Class<? extends Control>> TYPES = new HashMap<>();

    static {
        TYPES.put("button", Button.class);
        TYPES.put("toolbar", Toolbar.class);
        TYPES.put("label", Label.class);
        TYPES.put("hyperlink", Hyperlink.class);
        TYPES.put("entrygrid", EntryGrid.class);
        TYPES.put("tab", Tab.class);
        TYPES.put("container", Container.class);
        TYPES.put("billlist", BillList.class);
        TYPES.put("basedata", BasedataEdit.class);
        TYPES.put("combo", ComboEdit.class);
        TYPES.put("text", TextEdit.class);
        TYPES.put("field", FieldEdit.class);
        TYPES.put("tree", kd.bos.form.control.TreeView.class);
        TYPES.put("attachmentpanel", kd.bos.form.control.AttachmentPanel.class);
        TYPES.put("richtext", kd.bos.form.control.RichTextEditor.class);
        TYPES.put("split", kd.bos.form.control.SplitContainer.class);
    }

    private Controls() {
    }

    public static Control create(FormMeta meta, String key) {
        String type = meta.controls.get(key);
        if (type == null) {
            type = "billlistap".equals(key) ? "billlist" : "treeview".equals(key) ? "tree" : ("tbmain".equals(key) || "toolbarap".equals(key)) ? "toolbar" : null;
        }
        if (type != null) {
            Class<? extends Control> cls = TYPES.get(type);
            return cls != null ? Host.create(cls.getName()) : Host.create(type);
        }
        DynamicProperty p = findProperty(meta.type, key);
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        return p != null ? new FieldEdit() : null;
    }

    private static DynamicProperty findProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp) {
                p = findProperty(((EntryProp) e).getItemType(), key);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
