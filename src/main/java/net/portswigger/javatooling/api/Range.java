/*
 * Start and end source offsets, used for replace ranges and problem locations.
 */
package net.portswigger.javatooling.api;

public record Range(int start, int end)
{
}
