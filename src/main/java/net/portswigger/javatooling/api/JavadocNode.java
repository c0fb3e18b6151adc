/*
 * A Javadoc tree node with its text, optional tag and child nodes; the one-argument constructor
 * makes a leaf.
 */
package net.portswigger.javatooling.api;

import java.util.List;
import java.util.Optional;

public record JavadocNode(String decl, Optional<JavadocTag> tag, List<JavadocNode> fragments)
{
    public JavadocNode(String decl)
    {
        this(decl, Optional.empty(), List.of());
    }
}
