/*
 * Stand-in for the host platform (kd.bos): a query condition, evaluated in memory by the stand-in.
 * and/or append to this filter and are evaluated left to right, as the host's SQL does.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPR = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*([\\w.']+)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition from an expression such as "1=1" or "id = masterid". */
    public static QFilter of(String expression, Object... params) {
        // The params are never read in this stub, so an expression with a ? placeholder fails the
        // pattern and throws IllegalArgumentException, whereas the kd.bos QFilter.of fills such
        // placeholders from params in order.
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = m.group(3);
        QFilter f;
        if (right.startsWith("'")) {
            f = new QFilter(m.group(1), m.group(2), right.replace("'", ""));
        } else if (right.matches("-?\\d+(\\.\\d+)?")) {
            f = new QFilter(m.group(1), m.group(2), new BigDecimal(right));
        } else {
            f = new QFilter(m.group(1), m.group(2), right);
            f.valueIsField = true;
        }
        return f;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This filter split into its and-ed parts; a filter holding an "or" stays whole. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (Object[] nest : nests) {
            if ("or".equals(nest[0])) {
                return new QFilter[]{this};
            }
        }
        QFilter head = new QFilter(property, cp, value);
        head.valueIsField = valueIsField;
        parts.add(head);
        for (Object[] nest : nests) {
            for (QFilter part : ((QFilter) nest[1]).recombine()) {
                parts.add(part);
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    /** Every property this filter reads, nested ones included. */
    public List<String> properties() {
        List<String> props = new ArrayList<>();
        if (!isConstant(property)) {
            props.add(property);
        }
        if (valueIsField) {
            props.add((String) value);
        }
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).properties());
        }
        return props;
    }

    /** Evaluates the filter; the resolver gives the value of a property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean isConstant(String p) {
        return p.matches("-?\\d+(\\.\\d+)?");
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object left = isConstant(property) ? new BigDecimal(property) : resolver.apply(property);
        Object right = valueIsField ? resolver.apply((String) value) : value;
        left = plain(left);
        switch (cp) {
            case "=":
                return compare(left, plain(right)) == 0;
            case "!=":
            case "<>":
                return compare(left, plain(right)) != 0;
            case ">":
                return left != null && compare(left, plain(right)) > 0;
            case ">=":
                return left != null && compare(left, plain(right)) >= 0;
            case "<":
                return left != null && compare(left, plain(right)) < 0;
            case "<=":
                return left != null && compare(left, plain(right)) <= 0;
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "like":
            case "match":
            case "ftlike":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return left == null || "".equals(left.toString().trim());
            case "is not null":
                return left != null && !"".equals(left.toString().trim());
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean in(Object left, Object values) {
        if (values == null) {
            return false;
        }
        if (values instanceof Collection) {
            values = ((Collection<?>) values).toArray();
        }
        if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (compare(left, plain(Array.get(values, i))) == 0) {
                    return true;
                }
            }
            return false;
        }
        return compare(left, plain(values)) == 0;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        String p = pattern.toString();
        if (!p.contains("%") && !p.contains("_")) {
            p = "%" + p + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return left.toString().matches("(?s)" + regex);
    }

    /** Compares two plain values: numbers by value, dates by time, anything else as text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            boolean aBlank = a == null || "".equals(a.toString()) || isZero(a);
            boolean bBlank = b == null || "".equals(b.toString()) || isZero(b);
            return aBlank && bBlank ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isZero(Object v) {
        BigDecimal n = number(v);
        return n != null && n.signum() == 0;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("\\s*-?\\d+(\\.\\d+)?\\s*")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
