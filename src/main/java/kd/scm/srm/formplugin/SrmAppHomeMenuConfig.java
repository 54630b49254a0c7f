/*
 * Hides entries in the home page's navigation tree menu while its nodes are being added, based on
 * two separate checks that initialize makes once. If the evaluation-plan table has no rows, a
 * listener removes two nodes under one fixed first- and second-level branch. If the
 * supplier-management parameter is null, blank or A, a second listener removes one node under
 * another branch. Each listener edits the event's node list in place, so the removals show in what
 * the control renders.
 */
package kd.scm.srm.formplugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ParamUtil;

/**
 * 修改srm首页组织级菜单的节点
 *
 */
public class SrmAppHomeMenuConfig extends AbstractFormPlugin {
    @Override
    public void initialize() {
        // The table check runs once per initialize; if the table holds any row, this listener is
        // never registered and both nodes stay visible.
        if(!existSrmEvaPlanData("t_pur_evaplan")) {
            TreeMenu navigationBar = getView().getControl("navigationbar");
            // The listener changes the event's own node list rather than building a new one;
            // removal matches exact ids only, so an id that is not in the tree changes nothing.
            navigationBar.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                // 获取TreeMenu中原来的树节点
                List<TreeMenuNode> nodes=treeMenuAddNodesEvent.getNodes();
                for(TreeMenuNode curTree1:nodes){
                    // 找到指定的一级目录
                    if("1509313857359998976".equals(curTree1.getId())){
                        List<TreeMenuNode> treeMenuNode2 = curTree1.getChildren();
                        for(TreeMenuNode curTree2:treeMenuNode2){
                            // 找到指定的二级目录，移除其下的菜单节点
                            if("1509314060171250688".equals(curTree2.getId())){
                                curTree2.getChildren().removeIf(node -> StringUtils.equals(node.getId(), "1509315226884017152"));
                                curTree2.getChildren().removeIf(node -> StringUtils.equals(node.getId(), "1509315765424386048"));
                                // The break stops after the first matching second-level branch, so
                                // a later branch with the same id keeps its nodes.
                                break;
                            }
                        }
                    }
                }
            });
        }
        // This check does not depend on the first one, so both listeners may be registered on the
        // same control, each editing its own branch.
        if(isGroupManager()){
            TreeMenu navigationBar = getView().getControl("navigationbar");
            navigationBar.addTreeMenuAddNodesListener(treeMenuAddNodesEvent -> {
                // 获取TreeMenu中原来的树节点
                List<TreeMenuNode> nodes=treeMenuAddNodesEvent.getNodes();
                for(TreeMenuNode curTree1:nodes){
                    // 找到指定的一级目录
                    if("2005724083752287232".equals(curTree1.getId())){
                        List<TreeMenuNode> treeMenuNode2 = curTree1.getChildren();
                        for(TreeMenuNode curTree2:treeMenuNode2){
                            // 找到指定的二级目录，移除其下的菜单节点
                            if("2005724556693617664".equals(curTree2.getId())){
                                curTree2.getChildren().removeIf(node -> StringUtils.equals(node.getId(), "2005725596553853952"));
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 集团级供应商管理参数为空或为A时返回true
     */
    private boolean isGroupManager() {
        Object supmanagerparam = ParamUtil.getParamObj("XV1IC150UR4", "supmanagerparam");
        // Null, empty or whitespace-only values and the value A all give true; for example B gives
        // false and the menu stays as it is.
        if(supmanagerparam == null || StringUtils.isBlank(supmanagerparam.toString())
                || "A".equals(supmanagerparam.toString())){
            return true;
        }
        return false;
    }


    /***
     * 判断指定表是否有数据
     * @param tablename 表名
     */
    private boolean existSrmEvaPlanData(String tablename)
    {
        // The query uses the pur route, and the table name is concatenated straight into the SQL
        // text.
        DBRoute dbRoute = new DBRoute("pur");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 1 FROM  ").append(tablename);
        try (DataSet ds = DB.queryDataSet("SrmAppHomeMenuConfig.existSrmEvaPlanData", dbRoute, sql.toString())) {
            // The method returns on the first row read, so the result only says whether the table
            // is non-empty; an empty data set falls through to false, and try-with-resources
            // closes the data set on both paths.
            for (final Row rs : ds) {
                return true;
            }
            return false;
        }
    }

}
