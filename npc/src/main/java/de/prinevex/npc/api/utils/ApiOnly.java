package de.prinevex.npc.api.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark fields or methods that are intended for internal use within the API.
 * These elements are <b>not part of the public API</b>, can be <b>changed or removed at any time</b>,
 * and should not be used or relied upon by consumers of the plugin.
 * <p>
 * <b>Requirements for public-facing API elements:</b>
 * <ul>
 *   <li>Clearly documented.</li>
 *   <li>Must remain stable and not change in a way that breaks existing functionality.</li>
 *   <li>Designed for general use by plugin users.</li>
 *   <li>Should provide appropriate access levels and encapsulation.</li>
 * </ul>
 * Annotating a field or method with {@link ApiOnly} explicitly states that it:
 * <ul>
 *   <li><b>Is not part of the public API</b>, and may be subject to changes without notice.</li>
 *   <li><b>Does not meet the above requirements</b> for public-facing elements.</li>
 *   <li><b>The source code can change at any time</b>.</li>
 *   <li><b>The side effects can change at any time</b>.</li>
 *   <li><b>The arguments can change in reverse incompatible ways at any time</b>.</li>
 *   <li><b>The return value can change in reverse incompatible ways at any time</b>.</li>
 * </ul>
 * Usage example:
 * <pre>{@code
 * @ApiOnly
 * private void helperMethod() {
 *     // Internal logic that we dont want to maintain or give support for
 * }
 *
 * @ApiOnly
 * private String internalField = "value";
 * }</pre>
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ApiOnly
{
}
