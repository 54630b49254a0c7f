package kd.sdk.scm.srm.extpoint.portait;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 供应商画像统计
 */
public interface ISrmPortraitStatistic {

    /**
     * 打开供应商画像
     */
    static void viewSrmPortraitInfo(DynamicObject srmSupplier, IFormView view) {
        throw new UnsupportedOperationException("supplier portrait: issue 9");
    }
}
