/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.runtime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPPlatformUI;
import org.jkiss.dbeaver.model.app.DBPProject;

public class DBWorkbench {
    /**
     * The host's own declarations: the extension point of task types.
     */
    private static final String HOST_PLUGIN =
        "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin><extension-point id=\"org.jkiss.dbeaver.task\" name=\"Task types\"/></plugin>";

    private static final DBPPlatform platform = new DBPPlatform();
    private static final DBPPlatformUI platformUI = new DBPPlatformUI();
    private static boolean started;

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }

    /**
     * Host start-up: makes the project active, and on the first call contributes the host's
     * declarations and every plugin.xml on the class path to an Eclipse extension registry that
     * becomes the default one.
     */
    public static synchronized void start(DBPProject activeProject) throws IOException, CoreException {
        platform.getWorkspace().setActiveProject(activeProject);
        if (started) {
            return;
        }
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        contribute(registry, token, "org.jkiss.dbeaver.model", new ByteArrayInputStream(HOST_PLUGIN.getBytes(StandardCharsets.UTF_8)));
        for (URL url : Collections.list(DBWorkbench.class.getClassLoader().getResources("plugin.xml"))) {
            contribute(registry, token, url.toString(), url.openStream());
        }
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        started = true;
    }

    private static void contribute(IExtensionRegistry registry, Object token, String name, InputStream stream) throws IOException {
        try (stream) {
            registry.addContribution(stream, new RegistryContributor(name, name, null, null), false, name, null, token);
        }
    }
}
