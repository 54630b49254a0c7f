/* Stand-in for the host platform (kd.bos): a series of a radar chart: its data and display properties. */
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadarSeries {
    private final List<RadarData> data = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public void addData(RadarData radarData) {
        data.add(radarData);
    }

    public List<RadarData> getData() {
        return data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
