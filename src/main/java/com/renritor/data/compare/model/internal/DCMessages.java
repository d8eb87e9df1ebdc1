/*
 * Holds the data compare model's localized strings as public static fields, which the static block
 * fills from the bundle named by BUNDLE_NAME when the class first loads.
 */
package com.renritor.data.compare.model.internal;

import org.eclipse.osgi.util.NLS;

public final class DCMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.data.compare.model.internal.DCMessages";

    public static String change_order_default;
    public static String change_order_by_type;
    public static String data_compare_task_title;
    public static String data_compare_task_error;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, DCMessages.class);
    }

    private DCMessages() {
    }
}
