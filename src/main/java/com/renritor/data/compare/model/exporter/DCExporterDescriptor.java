/*
 * Holds one exporter's metadata, read from a plugin configuration element, and creates exporter
 * instances from the class that element names. The id, name, description and extension are stored
 * as given, and the preview attribute is parsed into a DCExporterPreviewType.
 */
package com.renritor.data.compare.model.exporter;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.impl.AbstractDescriptor;

public class DCExporterDescriptor extends AbstractDescriptor {
    private final String id;
    private final String name;
    private final String description;
    private final String extension;
    private final DCExporterPreviewType previewType;
    private final ObjectType type;

    public DCExporterDescriptor(IConfigurationElement cfg) {
        super(cfg);
        this.id = cfg.getAttribute("id");
        this.name = cfg.getAttribute("name");
        this.description = cfg.getAttribute("description");
        this.extension = cfg.getAttribute("extension");
        // valueOf throws IllegalArgumentException unless the attribute is exactly SQL, HTML or
        // TEXT, and NullPointerException if the attribute is missing.
        this.previewType = DCExporterPreviewType.valueOf(cfg.getAttribute("preview"));
        this.type = new ObjectType(this, cfg.getAttribute("class"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExtension() {
        return extension;
    }

    public DCExporterPreviewType getPreviewType() {
        return previewType;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }

    /**
     * Each call asks the ObjectType for an instance as a DCExporter, and an export in DCUtils
     * calls it once per run.
     */
    public DCExporter createExporter() throws DBException {
        return type.createInstance(DCExporter.class);
    }
}
