/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * Picks the columns to read (by visual position) and the order of the rows (by order position).
 */
public class DBDDataFilter {
    private final List<DBDAttributeConstraint> constraints;

    public DBDDataFilter(List<DBDAttributeConstraint> constraints) {
        this.constraints = constraints;
    }

    /**
     * The attribute itself, or with matchByName one of the same name, ignoring case.
     */
    public DBDAttributeConstraint getConstraint(DBSAttributeBase attribute, boolean matchByName) {
        for (DBDAttributeConstraint constraint : constraints) {
            if (constraint.getAttribute() == attribute
                || matchByName && constraint.getAttribute().getName().equalsIgnoreCase(attribute.getName())) {
                return constraint;
            }
        }
        return null;
    }

    public int getMaxOrderingPosition() {
        return constraints.stream().mapToInt(DBDAttributeConstraint::getOrderPosition).max().orElse(0);
    }

    public List<DBDAttributeConstraint> getVisibleConstraints() {
        return sorted(DBDAttributeConstraint::getVisualPosition);
    }

    public List<DBDAttributeConstraint> getOrderConstraints() {
        return sorted(DBDAttributeConstraint::getOrderPosition);
    }

    private List<DBDAttributeConstraint> sorted(ToIntFunction<DBDAttributeConstraint> position) {
        return constraints.stream().filter(c -> position.applyAsInt(c) > 0).sorted(Comparator.comparingInt(position)).toList();
    }
}
