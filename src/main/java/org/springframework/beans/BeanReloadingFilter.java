/*
 * Decides whether a bean class, given by its fully qualified name, may be reloaded. Names listed
 * as filtered types, or starting with a filtered package prefix, are refused. A filter is built
 * once through build, which merges the predefined types and packages with a comma-separated type
 * list from a configuration property and logs the result.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BeanReloadingFilter {
    private final Set<String> filteredTypes;
    private final String[] filteredPackages;

    private BeanReloadingFilter(final Set<String> filteredTypes, final String[] filteredPackages) {
        this.filteredTypes = filteredTypes;
        this.filteredPackages = filteredPackages;
    }

    /**
     * A null name counts as reloadable. Otherwise an exact type match is checked before the
     * package prefix scan.
     */
    public boolean isReloadable(final String name) {
        if (name == null)
            return true;
        if (filteredTypes.contains(name)) {
            return false;
        }
        return !isFilteredPackage(name);
    }

    private boolean isFilteredPackage(String name) {
        for (String pkg : filteredPackages) {
            // This is a plain prefix test, so package "a.b" also matches "a.bc.X".
            if (name.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

    public static BeanReloadingFilter build(final String info, final String propertyKey,
                                            final String[] predefinedTypes, final String[] predefinedPackages) {

        final Set<String> types = new HashSet<String>(Arrays.asList(predefinedTypes));
        final Set<String> packages = new HashSet<String>(Arrays.asList(predefinedPackages));

        final String value = ConfigurationFactory.getInstance().getProperty(propertyKey);
        if (value != null) {
            // The property only adds types, never packages. Entries are split on commas without
            // trimming, so any spaces stay part of the name.
            types.addAll(Arrays.asList(value.split(",")));
        }

        LoggerFactory.getLogger("Spring").info(info + " types=" + types + ", packages=" + packages);

        return new BeanReloadingFilter(types, packages.toArray(new String[packages.size()]));
    }
}
