/*
 * Stand-in for the host platform (kd.bos): a bar chart. Series and axes are built per request;
 * bindData sends them to the client (kept as what the user sees) and starts anew.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private List<Object> built = new ArrayList<>();
    private List<Object> shown = new ArrayList<>();

    private <T> T add(T part) {
        built.add(part);
        return part;
    }

    public BarSeries createSeries(String name) {
        return add(new BarSeries(name));
    }

    public Axis createXAxis(String name, AxisType type) {
        return add(new Axis(name));
    }

    public Axis createYAxis(String name) {
        return add(new Axis(name));
    }

    /**
     * Discarded in this stub, unlike the platform, which sends the property with the chart.
     */
    public void addProperty(String key, Object value) {
    }

    public void bindData(Object context) {
        shown = built;
        built = new ArrayList<>();
    }

    /** The series and axes shown, in the order they were made. */
    public List<Object> getShown() {
        return shown;
    }
}
