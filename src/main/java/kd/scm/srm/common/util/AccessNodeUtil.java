/*
 * Reorders a bill's entry rows by the seq of each row's access node and renumbers the rows.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 准入节点
 */
public class AccessNodeUtil {

    /**
     * 节点分录按准入节点的顺序号(seq)排序(desc为降序)并重排行号
     */
    public static void sortAccessNode(DynamicObject bill, String entryKey, boolean desc) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        Comparator<DynamicObject> bySeq = Comparator.comparingInt(row -> row.getInt("accessnode.seq"));
        // The rows are copied first because the collection is cleared before being refilled.
        List<DynamicObject> sorted = new ArrayList<>(rows);
        // List.sort is stable, so rows whose nodes share a seq keep their current relative order.
        sorted.sort(desc ? bySeq.reversed() : bySeq);
        rows.clear();
        rows.addAll(sorted);
        for (int i = 0; i < rows.size(); i++) {
            // Rows are renumbered from 1 in the new order. For example, nodes with seq 30, 10 and
            // 20, sorted ascending, become rows 1, 2 and 3.
            rows.get(i).set("seq", i + 1);
        }
    }
}
