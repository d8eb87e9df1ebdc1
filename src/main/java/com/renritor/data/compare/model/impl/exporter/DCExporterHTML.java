/*
 * Writes the comparison as one HTML document: exportHeader opens the page, embeds the style sheet
 * and emits the caption and column headers, exportRow adds one table row per change, and
 * exportFooter closes what the header opened, so the three must be called in that order. The
 * header gives each mapped attribute a two-column span, which update rows fill with a source cell
 * and a target cell, while insert and delete rows use one spanning cell. Cell text comes from
 * getValueString, which formats values through the shared handler cache and escapes them for HTML.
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
import org.jkiss.utils.CommonUtils;

/**
 * Exporter into an HTML table with CSS styles for changes.
 */
public class DCExporterHTML extends AbstractTextExporter {
    /**
     * Defines the classes the rows use: add and remove colour whole rows, modify colours update
     * cells, key marks key headers and skip shows a placeholder in cells without a value.
     */
    private static final String STYLE_SHEET =
        """
table {
    border-collapse: collapse;
    font-family: monospace;
}
th, td {
    border: 1px solid black;
    padding: 8px;
    text-align: left;
    color: black;
    text-align: left;
}
th {
    background-color: #aaf;
    padding-bottom: 4px;
    padding-top: 5px;
    text-align: left;
}
tr {
    background-color: white;
}
caption {
  padding: 10px;
  font-weight: bold;
}
.key:after {
    content: '\u2193';
    padding-left: 5px;
}
.skip:before {
    content: '...';
    color: gray;
}
.add {
   background-color: #7fff7f;
}
.remove {
   background-color: #ff7f7f;
}
.modify {
   background-color: #7f7fff;
}""";

    @Override
    public void exportHeader(DBCSession session) throws IOException {
        writeln("<!DOCTYPE html>");
        writeln("<html>");
        writeln("<head><style>" + STYLE_SHEET + "</style></head>");
        writeln("<body>");
        writeln("<table>");
        writeln("<caption>" + CommonUtils.escapeHtml(site.getInput().getName()) + "</caption>");
        writeln("<thead>");
        writeln("<tr>");
        // The first column holds each row's change marker.
        writeln("<th>@@</th>");
        for (DBSAttributeBase attr : site.getInput().getKeys()) {
            writeln("<th class=\"key\">" + CommonUtils.escapeHtml(attr.getName()) + "</th>");
        }
        for (DBSAttributeBase attr : getAttributes(site.getRelation())) {
            // Spans two columns so an update row can show the source and target value side by side
            // under one name.
            writeln("<th colspan=\"2\">" + CommonUtils.escapeHtml(attr.getName()) + "</th>");
        }
        writeln("</tr>");
        writeln("</thead>");
        writeln("<tbody>");
    }

    @Override
    public void exportRow(DBCSession session, DCChange change) throws IOException {
        switch (change) {
            case DCChange.Insert(DBDAttributeValue[] keys, DBDAttributeValue[] values) -> {
                writeln("<tr class=\"add\">");
                writeln("<td>" + CommonUtils.escapeHtml("+++") + "</td>");
                for (DBDAttributeValue key : keys) {
                    writeln("<td>" + getValueString(key) + "</td>");
                }
                for (DBDAttributeValue attr : values) {
                    writeln("<td colspan=\"2\">" + getValueString(attr) + "</td>");
                }
            }
            case DCChange.Update(DBDAttributeValue[] keys, DBDAttributeValue[] sourceValues, DBDAttributeValue[] targetValues) -> {
                // Unlike insert and delete rows, the row itself has no class; only the marker and
                // the changed cells are coloured.
                writeln("<tr>");
                writeln("<td class=\"modify\">" + CommonUtils.escapeHtml("->") + "</td>");
                for (DBDAttributeValue key : keys) {
                    writeln("<td>" + getValueString(key) + "</td>");
                }
                List<DBSAttributeBase> attrs = getAttributes(site.getRelation());
                // Walks the mapped attributes rather than sourceValues, so cells line up with the
                // header; each attribute is searched for in sourceValues by equals, and the target
                // comes from the same index i. With attributes [name, price] and only price
                // changed, name gets one spanning skip cell and price gets two modify cells.
                for (DBSAttributeBase attr : attrs) {
                    boolean skip = true;
                    for (int i = 0; i < sourceValues.length; i++) {
                        if (sourceValues[i].getAttribute().equals(attr)) {
                            writeln("<td class=\"modify\">" + getValueString(sourceValues[i]) + "</td>");
                            writeln("<td class=\"modify\">" + getValueString(targetValues[i]) + "</td>");
                            skip = false;
                            break;
                        }
                    }
                    if (skip) {
                        writeln("<td colspan=\"2\" class=\"skip\"></td>");
                    }
                }
            }
            case DCChange.Delete(DBDAttributeValue[] keys, DBDAttributeValue[] values) -> {
                writeln("<tr class=\"remove\">");
                writeln("<td>" + CommonUtils.escapeHtml("---") + "</td>");
                for (DBDAttributeValue key : keys) {
                    writeln("<td>" + getValueString(key) + "</td>");
                }
                // Removed values are not printed; one spanning skip cell is written per value.
                for (DBDAttributeValue ignored : values) {
                    writeln("<td colspan=\"2\" class=\"skip\"></td>");
                }
            }
        }
        writeln("</tr>");
    }

    @Override
    public void exportFooter(DBCSession session) throws IOException {
        writeln("</tbody>");
        writeln("</table>");
        writeln("</body>");
        writeln("</html>");
    }

    /**
     * Returns null for a null database value and a fixed "[BLOB]" placeholder for content objects
     * without reading their data; other values use the handler's NATIVE display string,
     * HTML-escaped.
     */
    private String getValueString(DBDAttributeValue value) {
        Object object = value.getValue();
        if (DBUtils.isNullValue(object)) {
            return null;
        }
        if (object instanceof DBDContent) {
            return "[BLOB]";
        }
        DBDValueHandler handler = getValueHandler(value.getAttribute());
        String string = handler.getValueDisplayString(value.getAttribute(), object, DBDDisplayFormat.NATIVE);
        return CommonUtils.escapeHtml(string);
    }
}
