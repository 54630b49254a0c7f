/* Stand-in for the host platform (kd.bos): one named set of values of a radar series, one per axis. */
package kd.bos.form.chart.radar;

public class RadarData {
    private Number[] value = new Number[0];
    private String name;

    public void setValue(Number[] value) {
        this.value = value;
    }

    public Number[] getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
