/*
 * Stand-in for the host platform: a filter condition on a property path. and/or change the
 * receiver and return it; conditions join left to right. The stand-in evaluates it on a record:
 * a path through an entry holds when one of its rows matches (or the row a query is on). Values
 * compare by value across Long/Integer/String/Boolean forms and a DynamicObject by its pk; an
 * unset field compares like the column default (0, blank, false).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.QueryEngine;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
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

    /** Stand-in: whether the record holds the filter; rows binds the entry rows a query is on. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = matches(QueryEngine.values(record, property, rows));
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && filter.test(record, rows) : result || filter.test(record, rows);
        }
        return result;
    }

    private boolean matches(List<Object> found) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object actual : found) {
            if (matches(op, actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String op, Object actual) {
        switch (op) {
            case "=":
            case "==":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            default:
                throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object candidate : asList(value)) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(plain(actual).toString()).matches();
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static boolean isDefault(Object value) {
        return value == null || value.toString().trim().isEmpty() || Boolean.FALSE.equals(value)
            || "0".equals(value.toString()) || value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    /** Stand-in: equality by value across forms; null stands for the column default. */
    public static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b || isDefault(a) && isDefault(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Stand-in: ordering by value; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        // Text is ordered by Java char codes in this stub, while a database query orders text by
        // its collation.
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value
            : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value).append(')');
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
