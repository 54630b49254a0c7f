/*
 * Lets the user hand scoring duties from one scorer to another on selected score-sheet detail
 * rows. When the form opens, afterCreateNewData fills the old-scorer field from the caller's
 * "curscorer" parameter. When the "accept" operation finishes, updateScorer checks the two users,
 * parses the "transferinfo" parameter into task ids and detail ids, and loads the matching
 * srm_score records by task id. It then sets the new scorer on every sub-entry row whose id is
 * among the detail ids and saves. Only after a successful transfer is the new scorer's id returned
 * to the parent page and the dialog closed.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 转移评委插件
 */
public class SrmTransferScorerPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "accept" key does anything here, and all other operation keys pass through
        // untouched.
        switch (operateKey) {
            case "accept":
                // If the transfer is rejected or finds no records, the dialog stays open so the
                // user can correct the input.
                if (updateScorer()) {
                    // The primary key of the chosen new scorer, as a string, is what the opening
                    // page receives.
                    String newvalueId = getModel().getDataEntity().getString("newvalue.id");
                    this.getView().returnDataToParent(newvalueId);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 页面传值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object curscorer = customParams.get("curscorer");
        // The caller must pass curscorer as a numeric id, because parseLong throws on anything
        // else and it becomes the key of the olduser reference.
        getModel().setValue("olduser", Long.parseLong(curscorer.toString()));
    }

    /**
     * 转移评委
     */
    private boolean updateScorer() {

        DynamicObject newuser = (DynamicObject)getModel().getValue("newvalue");
        DynamicObject olduser = (DynamicObject)getModel().getValue("olduser");

        if (newuser == null || olduser == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("原评委和新评委不能为空，请维护。", "SrmChangeScorerPlugin_1", "scm-srm-formplugin"));
            return false;
        }

        //原评委
        String olduserid = olduser.getPkValue().toString();
        String newuserid = newuser.getPkValue().toString();
        // Primary keys are compared as strings, so picking the same person as both old and new
        // scorer is refused.
        if (olduserid != null && newuser != null && olduserid.equals(newuserid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("原评委和新评委一致，请重新录入新评委。", "SrmChangeScorerPlugin_2", "scm-srm-formplugin"));
            return false;
        }
        //拼接的信息,类似于 10001545205751296-10001545206175232&10001545205751296-10001545206175232
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object transferinfo = customParams.get("transferinfo");
        //日程任务或者选中的评审任务ID
        QFilter qf = QFilter.of("1=1");
        // For "11-21&11-22" this yields taskIdSet {11} and detailIdSet {21, 22}. A piece without
        // "-" would throw on split[1].
        String[] taskIdAndDetialIds = transferinfo.toString().split("&");
        //taskId和detailId存储
        Set<Long> taskIdSet = new HashSet<Long>(16);
        Set<Long> detailIdSet = new HashSet<Long>(16);
        //解析任务ID和明细ID
        for (String taskIdAndDetailId : taskIdAndDetialIds) {
            String[] split = taskIdAndDetailId.split("-");
            taskIdSet.add(Long.parseLong(split[0]));
            detailIdSet.add(Long.parseLong(split[1]));
        }
        // The "1=1" base is narrowed only by task id, and the detail ids are matched in memory
        // below.
        qf.and("id", "in", taskIdSet);
        DynamicObject[] srm_scores = BusinessDataServiceHelper
            .load("srm_score", "id,entry,entry.index,subentry.scorer", new QFilter[] {qf});
        // When no task matches, false is returned without any message, and the dialog stays open.
        if (null == srm_scores || srm_scores.length == 0) {
            return false;
        }
        for (DynamicObject srm_score : srm_scores) {
            DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
            for (DynamicObject entryRow : entry) {
                DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
                for (DynamicObject subentryRow : subentry) {
                    // Matching uses only the sub-entry row id, so a detail id is applied in
                    // whichever loaded task contains it.
                    long detailid = subentryRow.getLong("id");
                    if (detailIdSet.contains(detailid)) {
                        subentryRow.set("scorer", newuser);
                    }
                }
            }
        }
        //保存
        SaveServiceHelper.save(srm_scores);
        return true;

    }
}
