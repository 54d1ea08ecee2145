package utils.logAnnotation.logUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Records the annotated method into the trace while the debug context is enabled. An empty name
 * stands for Class.method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TrackExecution {
    String name() default "";

    boolean trackArgs() default true;

    boolean trackResult() default true;

    boolean trackTime() default true;
}
