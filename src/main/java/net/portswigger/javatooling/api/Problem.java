/*
 * A compiler problem: message, severity, line number and source offset range.
 */
package net.portswigger.javatooling.api;

public record Problem(String message, Severity severity, int lineNumber, Range location)
{
}
