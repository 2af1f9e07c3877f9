// Stand-in for org.jpos.util.BeanDiff (jPOS), written from this project's callers.
package org.jpos.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Objects;

/** One "property: old -> new" line per listed bean property whose value differs. */
public class BeanDiff {
    private final StringBuilder diff = new StringBuilder();

    public BeanDiff(Object oldObj, Object newObj, String[] props) {
        for (String p : props) {
            Object a = value(oldObj, p), b = value(newObj, p);
            if (!Objects.equals(a, b))
                diff.append(p).append(": ").append(a).append(" -> ").append(b).append('\n');
        }
    }

    private static Object value(Object bean, String prop) {
        if (bean == null)
            return null;
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
                if (pd.getName().equals(prop) && pd.getReadMethod() != null)
                    return pd.getReadMethod().invoke(bean);
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    public String toString() { return diff.toString(); }
}
