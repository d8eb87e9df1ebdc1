/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.utils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GeneralUtils {
    private static final String PLUGIN_ID = "org.jkiss.dbeaver.model";

    private GeneralUtils() {
    }

    /**
     * Only casts; DBeaver's adapt also asks adaptable objects and adapter factories.
     */
    public static <T> T adapt(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static IStatus makeExceptionStatus(Throwable error) {
        return makeErrorStatus(String.valueOf(error.getMessage()), error);
    }

    public static IStatus makeErrorStatus(String message, Throwable error) {
        return new Status(IStatus.ERROR, PLUGIN_ID, message, error);
    }
}
