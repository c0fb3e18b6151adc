/*
 * A type name with its parameter list, which the tests expect to be null for non-method
 * signatures.
 */
package net.portswigger.javatooling.api;

import java.util.List;

public record Signature(String type, List<Parameter> parameters)
{
}
