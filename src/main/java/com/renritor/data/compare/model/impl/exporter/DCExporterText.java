/*
 * Writes the comparison as comma-separated lines in daff style: exportHeader writes one "@@" line
 * of key and mapped attribute names, and exportRow writes one line per change. Each line starts
 * with a marker, "+++" for inserts, "-->" for updates and "---" for deletes, followed by the key
 * values and then the other values. Names and values pass through escapeString, so commas, line
 * breaks and marker characters inside them cannot break the line structure.
 */
package com.renritor.data.compare.model.impl.exporter;

import com.renritor.data.compare.model.DCChange;

import java.io.IOException;
import java.util.List;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeValue;
import org.jkiss.dbeaver.model.data.DBDContent;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * Exporter into daff CSV format.
 */
public class DCExporterText extends AbstractTextExporter {
    public static final String ID = "daff";

    @Override
    public void exportHeader(DBCSession session) throws IOException {
        StringBuilder buf = new StringBuilder("@@");
        for (DBSAttributeBase attr : site.getInput().getKeys()) {
            buf.append(',').append(escapeString(attr.getName()));
        }
        // Key columns come first, matching the order in which rows write key values.
        for (DBSAttributeBase attr : getAttributes(site.getRelation())) {
            buf.append(',').append(escapeString(attr.getName()));
        }
        writeln(buf.toString());
    }

    @Override
    public void exportRow(DBCSession session, DCChange change) throws IOException {
        String line = switch (change) {
            case DCChange.Insert(DBDAttributeValue[] keys, DBDAttributeValue[] values) -> {
                StringBuilder buf = new StringBuilder("+++");
                for (DBDAttributeValue key : keys) {
                    buf.append(',').append(getValueString(key));
                }
                // Values are written in the order of the change's array, not matched against the
                // header columns.
                for (DBDAttributeValue attr : values) {
                    buf.append(',').append(getValueString(attr));
                }
                yield buf.toString();
            }
            case DCChange.Update(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues, DBDAttributeValue[] targetValues) -> {
                StringBuilder buf = new StringBuilder("-->");
                for (DBDAttributeValue key : keys) {
                    buf.append(',').append(getValueString(key));
                }
                List<DBSAttributeBase> attrs = getAttributes(site.getRelation());
                // Each mapped attribute becomes exactly one field, so columns stay aligned with
                // the header: a changed attribute is written as source->target, with the target
                // from the same index i as its match in sourceValues, and an unchanged one as
                // "...". With keys [1], attributes [name, price] and price going from 10 to 12,
                // the line is "-->,1,...,10->12".
                for (DBSAttributeBase attr : attrs) {
                    boolean skip = true;
                    for (int i = 0; i < sourceValues.length; i++) {
                        if (sourceValues[i].getAttribute().equals(attr)) {
                            buf.append(',');
                            buf.append(getValueString(sourceValues[i]));
                            // Written unescaped, so this "->" is the only one not preceded by a
                            // backslash, and it separates the two values.
                            buf.append("->");
                            buf.append(getValueString(targetValues[i]));
                            skip = false;
                            break;
                        }
                    }
                    if (skip) {
                        buf.append(",...");
                    }
                }
                yield buf.toString();
            }
            case DCChange.Delete(DBDAttributeValue[] keys, DBDAttributeValue[] values) -> {
                StringBuilder buf = new StringBuilder("---");
                for (DBDAttributeValue key : keys) {
                    buf.append(',').append(getValueString(key));
                }
                // Unlike the HTML exporter, delete lines print the old values in full.
                for (DBDAttributeValue attr : values) {
                    buf.append(',').append(getValueString(attr));
                }
                yield buf.toString();
            }
        };
        writeln(line);
    }

    private String getValueString(DBDAttributeValue value) {
        Object object = value.getValue();
        // A null database value returns null and a content object returns "[BLOB]" without its
        // data being read; both bypass escapeString.
        if (DBUtils.isNullValue(object)) {
            return null;
        }
        if (object instanceof DBDContent) {
            return "[BLOB]";
        }
        DBDValueHandler handler = getValueHandler(value.getAttribute());
        String string = handler.getValueDisplayString(value.getAttribute(), object, DBDDisplayFormat.NATIVE);
        return escapeString(string);
    }

    /**
     * '\' is doubled first, so every escape in the output comes from here.
     * CR and LF become \r and \n so a row stays on one line. ',' is escaped so it does not split
     * fields, and '+', '-' and '>' so values cannot look like markers or the "->" separator:
     * "a->b" becomes "a\-\>b".
     */
    private static String escapeString(String string) {
        return string.replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace(",", "\\,")
            .replace(">", "\\>")
            .replace("-", "\\-")
            .replace("+", "\\+");
    }
}
