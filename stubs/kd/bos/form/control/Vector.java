/* Stand-in for the host platform (kd.bos): a vector (icon) control; it keeps the tips added to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Vector extends Control {
    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
