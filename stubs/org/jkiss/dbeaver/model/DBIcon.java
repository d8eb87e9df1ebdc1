/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

import org.jkiss.dbeaver.Log;

public class DBIcon {
    private static final Log log = Log.getLog(DBIcon.class);

    private final String token;
    private final String path;
    private URL location;

    public DBIcon(String token, String path) {
        this.token = token;
        this.path = path;
    }

    /**
     * The image file, once loadIcons found it.
     */
    public URL getLocation() {
        return location;
    }

    /**
     * Resolves each static icon of the class to the resource icons/PATH beside its classes.
     */
    public static void loadIcons(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == DBIcon.class) {
                try {
                    DBIcon icon = (DBIcon) field.get(null);
                    icon.location = type.getClassLoader().getResource("icons/" + icon.path);
                    if (icon.location == null) {
                        log.error("Icon file 'icons/" + icon.path + "' not found");
                    }
                } catch (IllegalAccessException e) {
                    log.error("Can't read icon field " + field.getName(), e);
                }
            }
        }
    }
}
