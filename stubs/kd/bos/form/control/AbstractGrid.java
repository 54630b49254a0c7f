/* Stand-in for the host platform (kd.bos): a grid: its selected rows, cell styles, hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(RowClickEventListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    /** Every cell style set so far (stand-in: what the user would see coloured). */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
