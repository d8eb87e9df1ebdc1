/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCTransactionManager;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCTable;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCValueHandler;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {
    private DBUtils() {
    }

    /**
     * "dataSourceId" names a data source, "dataSourceId/SCHEMA/TABLE" a table; the data source is
     * connected when a table is asked for.
     */
    public static DBSObject findObjectById(DBRProgressMonitor monitor, DBPProject project, String objectId) throws DBException {
        String[] parts = objectId.split("/", 3);
        DBPDataSourceContainer container = project.getDataSourceRegistry().getDataSource(parts[0]);
        if (container == null || parts.length == 1) {
            return container;
        }
        if (parts.length != 3) {
            throw new DBException("Bad object id '" + objectId + "'");
        }
        initDataSource(monitor, container, null);
        try (ResultSet rs = container.getDataSource().getDefaultConnection().getMetaData().getTables(null, parts[1], parts[2], null)) {
            return rs.next() ? new JDBCTable(container.getDataSource(), parts[1], parts[2]) : null;
        } catch (SQLException e) {
            throw new DBException("Error looking up '" + objectId + "'", e);
        }
    }

    public static String getObjectFullId(DBSObject object) {
        if (object instanceof JDBCTable table) {
            return table.getDataSource().getContainer().getId() + "/" + table.getSchemaName() + "/" + table.getName();
        }
        return ((DBPDataSourceContainer) object).getId();
    }

    public static String getObjectFullName(DBSObject object, DBPEvaluationContext context) {
        return object instanceof JDBCTable table ? table.getSchemaName() + "." + table.getName() : object.getName();
    }

    public static DBPProject getObjectOwnerProject(DBSObject object) {
        return getContainer(object).getProject();
    }

    public static DBPDataSourceContainer getContainer(DBSObject object) {
        if (object instanceof DBPDataSourceContainer container) {
            return container;
        }
        return object.getDataSource() == null ? null : object.getDataSource().getContainer();
    }

    public static DBCExecutionContext getDefaultContext(DBSObject object, boolean meta) {
        return object.getDataSource() == null ? null : object.getDataSource().getDefaultContext(meta);
    }

    public static DBCTransactionManager getTransactionManager(DBCExecutionContext context) {
        return context instanceof DBCTransactionManager manager ? manager : null;
    }

    public static void closeSafely(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // ignored on purpose
        }
    }

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        return objects.stream().filter(o -> o.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Connects the data source when it is not connected yet.
     */
    public static void initDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, Runnable onFinish) throws DBException {
        if (container.getDataSource() == null) {
            container.connect(monitor, true, true);
        }
        if (onFinish != null) {
            onFinish.run();
        }
    }

    public static DBCSession openUtilSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return getDefaultContext(object, false).openSession(monitor, DBCExecutionPurpose.UTIL, task);
    }

    /**
     * This stub always returns the one JDBC value handler and ignores both arguments, whereas the
     * host's `DBUtils` picks a handler by the attribute's data type.
     */
    public static DBDValueHandler findValueHandler(DBPDataSource dataSource, DBSAttributeBase attribute) {
        return JDBCValueHandler.INSTANCE;
    }

    public static DBDValueHandler findValueHandler(DBCSession session, DBSAttributeBase attribute) {
        return findValueHandler(session.getDataSource(), attribute);
    }

    /**
     * Only Java null counts here, whereas the host's version also treats a `DBDValue` whose
     * `isNull()` is true as null.
     */
    public static boolean isNullValue(Object value) {
        return value == null;
    }

    /**
     * Null first, numbers by value, other comparables of one class by compareTo, else by their
     * strings.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareDataValues(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == value2 ? 0 : value1 == null ? -1 : 1;
        }
        if (value1 instanceof Number n1 && value2 instanceof Number n2) {
            return new BigDecimal(n1.toString()).compareTo(new BigDecimal(n2.toString()));
        }
        if (value1 instanceof Comparable c1 && value1.getClass() == value2.getClass()) {
            return c1.compareTo(value2);
        }
        return value1.toString().compareTo(value2.toString());
    }

    /**
     * One binding a result column, at the column's position.
     */
    public static DBDAttributeBinding[] getAttributeBindings(DBCSession session, DBSDataContainer container, List<DBSAttributeBase> meta) {
        DBDAttributeBinding[] bindings = new DBDAttributeBinding[meta.size()];
        for (int i = 0; i < bindings.length; i++) {
            bindings[i] = new DBDAttributeBinding(session.getDataSource(), meta.get(i), i, findValueHandler(session, meta.get(i)));
        }
        return bindings;
    }

    public static DBDAttributeBinding findBinding(DBDAttributeBinding[] bindings, DBSAttributeBase attribute) {
        return findObject(List.of(bindings), attribute.getName());
    }

    public static Object getAttributeValue(DBDAttributeBinding binding, DBDAttributeBinding[] bindings, Object[] row) {
        return row[binding.getOrdinalPosition()];
    }
}
