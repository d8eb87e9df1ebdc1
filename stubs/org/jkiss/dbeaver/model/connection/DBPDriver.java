/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.connection;

/**
 * A JDBC driver; connections are opened through java.sql.DriverManager by URL.
 */
public record DBPDriver(String getId, boolean isEmbedded) {
}
