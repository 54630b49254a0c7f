/* Stand-in for the host platform (kd.bos): a chart axis, its name and categories. */
package kd.bos.form.chart;

public class Axis {
    private final String name;
    private String[] categorys;

    public Axis(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getCategorys() {
        return categorys;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }
}
