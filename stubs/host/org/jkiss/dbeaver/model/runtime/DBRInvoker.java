// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

@FunctionalInterface
public interface DBRInvoker<T> {
    T invoke() throws DBException;
}
