/*
 * Shared base for the text exporters: init stores the site, whose writer, settings and relation
 * every helper here reads, so init must run before any output. Values are formatted with handlers
 * that are cached per attribute.
 */
package com.renritor.data.compare.model.impl.exporter;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.exporter.DCExporter;
import com.renritor.data.compare.model.exporter.DCExporterSite;

import java.io.IOException;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.impl.data.DefaultValueHandler;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Common stuff for text-based exporters.
 */
abstract class AbstractTextExporter implements DCExporter {
    /**
     * Keyed by object identity, not equals, so two distinct but equal attribute objects each get
     * their own entry; entries are never removed.
     */
    private final Map<DBSAttributeBase, DBDValueHandler> handlers = new IdentityHashMap<>();

    protected DCExporterSite site;

    @Override
    public void init(@NotNull DCExporterSite site) {
        this.site = site;
    }

    /**
     * Appends a single '\n' whatever the platform line separator is; nothing is flushed here.
     */
    protected void writeln(@NotNull String text) throws IOException {
        Writer writer = site.getWriter();
        writer.write(text);
        writer.write('\n');
    }

    protected List<DBSAttributeBase> getAttributes(DCChangeRelation relation) {
        return site.getSettings().getMappings(relation);
    }

    protected DBDValueHandler getValueHandler(DBSAttributeBase attribute) {
        return handlers.computeIfAbsent(attribute, AbstractTextExporter::createValueHandler);
    }

    private static DBDValueHandler createValueHandler(DBSAttributeBase attribute) {
        // Attributes that are not DBSObjects, or that have no data source, get the default handler
        // instead of a lookup.
        if (attribute instanceof DBSObject object && object.getDataSource() != null) {
            return DBUtils.findValueHandler(object.getDataSource(), attribute);
        }
        return DefaultValueHandler.INSTANCE;
    }
}
