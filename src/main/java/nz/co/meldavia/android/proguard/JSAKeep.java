package nz.co.meldavia.android.proguard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or member that is reached only by reflection (ORM, JSON mapping, adapter row
 * wrappers) and so must survive shrinking and obfuscation. The annotation is kept in the class
 * files so the ProGuard configuration can match it, e.g.
 * <pre>
 * -keep @nz.co.meldavia.android.proguard.JSAKeep class *
 * -keepclassmembers class * { @nz.co.meldavia.android.proguard.JSAKeep *; }
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD})
public @interface JSAKeep {
}
