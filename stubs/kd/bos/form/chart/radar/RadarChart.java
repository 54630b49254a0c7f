/* Stand-in for the host platform (kd.bos): a radar chart control; it holds the axes and series it is given. */
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class RadarChart extends Control {
    private final List<RadarAxis> axes = new ArrayList<>();
    private final List<RadarSeries> series = new ArrayList<>();
    private boolean showTooltip;

    public void addRadarAxis(RadarAxis axis) {
        axes.add(axis);
    }

    public void addRadarSeries(RadarSeries radarSeries) {
        series.add(radarSeries);
    }

    public List<RadarAxis> getRadarAxes() {
        return axes;
    }

    public List<RadarSeries> getRadarSeries() {
        return series;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    /** Sends the chart to the client; the stand-in keeps it as given. */
    public void refresh() {
    }
}
