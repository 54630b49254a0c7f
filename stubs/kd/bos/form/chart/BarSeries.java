/* Stand-in for the host platform (kd.bos): a bar series of a chart, its name and values. */
package kd.bos.form.chart;

public class BarSeries {
    private final String name;
    private Number[] data;

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    /**
     * Does nothing in this stub; the platform sets the drawn bar width.
     */
    public void setBarWidth(String width) {
    }
}
