/* Stand-in for the host platform (kd.bos): one axis of a radar chart, its name and maximum. */
package kd.bos.form.chart.radar;

public class RadarIndicator {
    private final String name;
    private final Number max;

    public RadarIndicator(String name, Number max) {
        this.name = name;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public Number getMax() {
        return max;
    }
}
