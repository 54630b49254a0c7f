/* Stand-in for the host platform (kd.bos): one row of a data set. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
