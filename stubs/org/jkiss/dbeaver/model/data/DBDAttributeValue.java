/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

import java.util.Arrays;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public class DBDAttributeValue {
    private final DBSAttributeBase attribute;
    private final Object value;

    public DBDAttributeValue(DBSAttributeBase attribute, Object value) {
        this.attribute = attribute;
        this.value = value;
    }

    public DBSAttributeBase getAttribute() {
        return attribute;
    }

    public Object getValue() {
        return value;
    }

    public static DBSAttributeBase[] getAttributes(DBDAttributeValue[] values) {
        return Arrays.stream(values).map(DBDAttributeValue::getAttribute).toArray(DBSAttributeBase[]::new);
    }

    public static Object[] getValues(DBDAttributeValue[] values) {
        return Arrays.stream(values).map(DBDAttributeValue::getValue).toArray();
    }
}
