/*
 * One completion proposal as plain values: kind, texts, relevance, signatures, replaced range and
 * flag set.
 */
package net.portswigger.javatooling.api;

import java.util.EnumSet;

public record CompletionProposal(
        Kind kind,
        String completion,
        int relevance,
        String name,
        String declarationSignature,
        Signature signature,
        Range range,
        EnumSet<Flag> flags
)
{
}
