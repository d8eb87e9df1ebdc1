/*
 * Builds a single process-wide table of exporter descriptors from the platform extension registry
 * on first use, and serves them by id or all together.
 */
package com.renritor.data.compare.model;

import com.renritor.data.compare.model.exporter.DCExporterDescriptor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

public class DCRegistry {

    public static final String EXTENSION_ID = "com.renritor.data.compare";
    /**
     * Id of the exporter treated as the default.
     */
    public static final String DEFAULT_EXPORTER = "sql";

    private static DCRegistry instance;

    @NotNull
    private final Map<String, DCExporterDescriptor> exporters;

    /**
     * The method is synchronized so that concurrent first calls build only one registry. Every
     * later call returns that same instance.
     */
    @NotNull
    public static synchronized DCRegistry getInstance() {
        if (instance == null) {
            instance = new DCRegistry(Platform.getExtensionRegistry());
        }
        return instance;
    }

    /**
     * Only elements named "exporter" under this extension point are read. LinkedHashMap keeps them
     * in registration order for getExporters.
     */
    private DCRegistry(@NotNull IExtensionRegistry registry) {
        exporters = new LinkedHashMap<>();
        for (IConfigurationElement extension : registry.getConfigurationElementsFor(EXTENSION_ID)) {
            if ("exporter".equals(extension.getName())) {
                DCExporterDescriptor descriptor = new DCExporterDescriptor(extension);
                // A repeated id replaces the earlier descriptor but keeps the position of its
                // first registration.
                exporters.put(descriptor.getId(), descriptor);
            }
        }
    }

    @NotNull
    public Collection<DCExporterDescriptor> getExporters() {
        // This is a view over the map's values, not a copy.
        return exporters.values();
    }

    @Nullable
    public DCExporterDescriptor getExporter(@NotNull String id) {
        return exporters.get(id);
    }

}
