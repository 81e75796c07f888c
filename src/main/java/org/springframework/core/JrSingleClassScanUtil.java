/*
 * The public check is memoised per class in a synchronized weak map, so collected classes drop
 * out; the private one walks annotations depth-first through each annotation type's own
 * annotations.
 */
package org.springframework.core;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells whether component scanning would pick up a single class: whether it carries @Component,
 * directly or through an annotation annotated with it. Answers are cached until clearCache.
 */
public class JrSingleClassScanUtil {

    /**
     * Compared by name rather than by Class identity.
     */
    private static final String COMPONENT = "org.springframework.stereotype.Component";

    private static final Map<Class<?>, Boolean> cache = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

    public static boolean isComponent(Class<?> klass) {
        Boolean result = cache.get(klass);
        if (result == null) {
            // Annotation types never count, even when meta-annotated with @Component.
            result = Boolean.valueOf(!klass.isAnnotation() && isComponent(klass.getAnnotations(), new HashSet<Class<?>>()));
            cache.put(klass, result);
        }
        return result.booleanValue();
    }

    private static boolean isComponent(Annotation[] annotations, Set<Class<?>> seen) {
        for (Annotation annotation : annotations) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type.getName().equals(COMPONENT)) {
                return true;
            }
            // seen visits each annotation type once, ending cycles such as @Documented annotating
            // itself.
            if (seen.add(type) && isComponent(type.getAnnotations(), seen)) {
                return true;
            }
        }
        return false;
    }

    public static void clearCache() {
        cache.clear();
    }
}
