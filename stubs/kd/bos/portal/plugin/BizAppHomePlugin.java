/*
 * Stand-in for the host platform (kd.bos): the plug-in of an app's home page. It renders the app's
 * menus ("menus" and "qingMenus" of the form metadata: id, parentid, formid, name) into the tree
 * menu "navigationbar".
 */
package kd.bos.portal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BizAppHomePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        renderNavigation(getMenuArray(), getQingMenuArray());
    }

    protected JSONArray getMenuArray() {
        return menus("menus");
    }

    protected JSONArray getQingMenuArray() {
        return menus("qingMenus");
    }

    private JSONArray menus(String key) {
        JSONArray menus = ((FormView) getView()).getMeta().raw.getJSONArray(key);
        return menus == null ? new JSONArray() : new JSONArray(new ArrayList<>(menus));
    }

    /** Shows the menus as a tree (by parentid), in place of an earlier rendering. */
    protected void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        List<Object> all = new ArrayList<>(menus);
        all.addAll(qingMenus);
        Map<String, TreeMenuNode> nodes = new LinkedHashMap<>();
        for (Object o : all) {
            JSONObject menu = (JSONObject) o;
            nodes.put(menu.getString("id"), new TreeMenuNode(menu.getString("id"), menu.getString("name")));
        }
        List<TreeMenuNode> roots = new ArrayList<>();
        for (Object o : all) {
            JSONObject menu = (JSONObject) o;
            TreeMenuNode parent = nodes.get(menu.getString("parentid"));
            (parent == null ? roots : parent.getChildren()).add(nodes.get(menu.getString("id")));
        }
        this.<TreeMenu>getControl("navigationbar").addNodes(roots);
    }
}
