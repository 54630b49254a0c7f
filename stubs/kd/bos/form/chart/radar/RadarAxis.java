/* Stand-in for the host platform (kd.bos): the axes (indicators) of a radar chart. */
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.List;

public class RadarAxis {
    private List<RadarIndicator> indicators = new ArrayList<>();

    public void setIndicator(List<RadarIndicator> indicators) {
        this.indicators = indicators;
    }

    public List<RadarIndicator> getIndicator() {
        return indicators;
    }
}
