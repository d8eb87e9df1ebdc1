/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.code;

import java.lang.annotation.Documented;

@Documented
public @interface NotNull {
}
