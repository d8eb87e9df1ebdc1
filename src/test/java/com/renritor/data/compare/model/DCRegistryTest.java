/*
 * Checks what the data compare registry and resources load: the exporter descriptors in their
 * declared order, each creating its own exporter class, the localized names of the change orders,
 * and the location of the compare icon.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.exporter.DCExporterDescriptor;
import com.renritor.data.compare.model.impl.exporter.DCExporterHTML;
import com.renritor.data.compare.model.impl.exporter.DCExporterSQL;
import com.renritor.data.compare.model.impl.exporter.DCExporterText;

import java.util.List;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 8, 11 and 12: the exporters declared in plugin.xml, the message bundle and the icon.
 */
class DCRegistryTest {

    @Test
    void exportersComeFromPluginXmlInOrder() throws Exception {
        // The registry is read only after the workbench has been started with a project.
        DBWorkbench.start(new DBPProject("registry"));
        // Copied into a List so that the exporters can be reached by index, in the order the
        // registry returns them.
        List<DCExporterDescriptor> exporters = List.copyOf(DCRegistry.getInstance().getExporters());
        assertEquals(List.of("sql", "html", "daff"), exporters.stream().map(DCExporterDescriptor::getId).toList());
        // The third exporter's id and extension differ: the daff format writes files with a csv
        // extension, and the text exporter creates it.
        assertEquals(List.of("sql", "html", "csv"), exporters.stream().map(DCExporterDescriptor::getExtension).toList());
        assertInstanceOf(DCExporterSQL.class, exporters.get(0).createExporter());
        assertInstanceOf(DCExporterHTML.class, exporters.get(1).createExporter());
        assertInstanceOf(DCExporterText.class, exporters.get(2).createExporter());
    }

    @Test
    void changeOrderNamesComeFromTheBundle() {
        assertEquals("Default", DCChangeOrder.DEFAULT.localizedName());
        assertEquals("By change type", DCChangeOrder.BY_TYPE.localizedName());
    }

    @Test
    void compareIconResolvesToTheShippedImage() {
        assertNotNull(DCIcon.COMPARE.getLocation());
        // Only the end of the path is checked, so the test holds wherever the image is installed.
        assertTrue(DCIcon.COMPARE.getLocation().getPath().endsWith("/icons/compare.png"));
    }
}
