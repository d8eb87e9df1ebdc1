/*
 * Kinds of output preview an exporter declares through its descriptor's preview attribute.
 */
package com.renritor.data.compare.model.exporter;

public enum DCExporterPreviewType {
    SQL,
    HTML,
    TEXT
}
