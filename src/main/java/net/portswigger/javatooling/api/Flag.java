/*
 * Modifier and kind flags a declaration can carry; a proposal holds any combination of them as an
 * EnumSet.
 */
package net.portswigger.javatooling.api;

public enum Flag
{
    ABSTRACT,
    ANNOTATION,
    ANNOTATION_DEFAULT,
    DEFAULT_METHOD,
    DEPRECATED,
    ENUM,
    FINAL,
    INTERFACE,
    MODULE,
    NATIVE,
    NON_SEALED,
    PRIVATE,
    PROTECTED,
    PUBLIC,
    RECORD,
    SEALED,
    STATIC,
    STRICTFP,
    SYNCHRONIZED,
    TRANSIENT,
    VOLATILE
}
