package de.prinevex.npc.api.wrapper;

import de.prinevex.npc.api.utils.Versions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the server class or member that a wrapper class, method, field or enum constant stands for
 * on the versions it covers. Several mappings may be given; the first one that covers the running
 * version is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
@Repeatable(Mapping.WrapList.class)
public @interface Mapping
{
    /**
     * The version ranges this mapping covers, both ends included.
     *
     * @return the ranges, empty when only fixed versions are given.
     */
    Range[] range() default {};

    /**
     * The single versions this mapping covers.
     *
     * @return the versions, empty when only ranges are given.
     */
    Fixed[] fixed() default {};

    /**
     * The binary class name for a type, or the member name for a method or field. Constructors use
     * an empty path.
     *
     * @return the mapped name.
     */
    String path();

    /**
     * A range of versions, both ends included.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Range
    {
        /**
         * @return the first covered version.
         */
        Versions from();

        /**
         * @return the last covered version.
         */
        Versions to();
    }

    /**
     * A single version.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface Fixed
    {
        /**
         * @return the covered version.
         */
        Versions value();
    }

    /**
     * Holds several mappings of one element, checked in declaration order.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
    @interface WrapList
    {
        /**
         * @return the mappings.
         */
        Mapping[] value();
    }
}
