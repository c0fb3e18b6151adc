/*
 * How serious a converted compiler problem is, from ERROR down to NONE.
 */
package net.portswigger.javatooling.api;

public enum Severity
{
    ERROR,
    WARNING,
    INFO,
    NONE
}
