/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.impl;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;

/**
 * A descriptor read from a plugin.xml element.
 */
public abstract class AbstractDescriptor {
    protected final IConfigurationElement config;

    protected AbstractDescriptor(IConfigurationElement config) {
        this.config = config;
    }

    /**
     * A class named in the element, loaded beside the descriptor's own class.
     */
    public static class ObjectType {
        private final AbstractDescriptor owner;
        private final String className;

        public ObjectType(AbstractDescriptor owner, String className) {
            this.owner = owner;
            this.className = className;
        }

        public <T> T createInstance(Class<T> type) throws DBException {
            try {
                Class<?> objectClass = Class.forName(className, true, owner.getClass().getClassLoader());
                return type.cast(objectClass.getConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new DBException("Can't create an instance of '" + className + "'", e);
            }
        }
    }
}
