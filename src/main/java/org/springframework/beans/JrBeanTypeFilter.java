/*
 * Static access point to a single bean type filter. It is built when the class loads, from
 * predefined Spring types and packages plus the rebel.spring.ignore_beans property.
 */
package org.springframework.beans;

public class JrBeanTypeFilter {
    private static final String REBEL_SPRING_FILTERED_BEAN_TYPES = "rebel.spring.ignore_beans";
    /**
     * Built once during class initialization, so later changes to the property are not read.
     */
    private static final BeanReloadingFilter FILTER = createBeanTypeFilter();

    public static boolean isReloadable(String klass) {
        return FILTER.isReloadable(klass);
    }

    /**
     * Uses getName, so nested classes are matched in the form Outer$Inner. klass must not be null.
     */
    public static boolean isReloadable(Class<?> klass) {
        return FILTER.isReloadable(klass.getName());
    }


    private static BeanReloadingFilter createBeanTypeFilter() {
        return BeanReloadingFilter.build("Filtered Bean types", REBEL_SPRING_FILTERED_BEAN_TYPES,
                // predefined types
                new String[]{"org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices",
                        "org.springframework.flex.messaging.MessageDestinationFactory"
                },
                // predefined packages
                new String[]{"org.springframework.integration.channel",
                "org.springframework.integration.dsl"
        });
    }
}
