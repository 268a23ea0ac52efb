package ee.belbevia.dogis.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Signals {@link CommonUtils#copyFields(Object, Object)} not to copy values of this field.
 */
@SuppressWarnings("PMD.CommentDefaultAccessModifier")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoNotCopyValue {
}
