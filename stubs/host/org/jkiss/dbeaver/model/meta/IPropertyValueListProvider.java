// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.meta;

public interface IPropertyValueListProvider<T> {
    boolean allowCustomValue();

    Object[] getPossibleValues(T object);
}
