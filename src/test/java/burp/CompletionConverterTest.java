/*
 * Unit tests for CompletionConverter. Hand-built JDT proposals are converted and each field of the
 * result is checked. Javadoc and compiler problems come from sources parsed with the example's
 * parse helper, so the JDT parser and binding resolution against the running VM are exercised as
 * well. The tests share no state and can run in any order.
 */
package burp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.portswigger.javatooling.api.Flag;
import net.portswigger.javatooling.api.JavadocNode;
import net.portswigger.javatooling.api.Kind;
import net.portswigger.javatooling.api.Parameter;
import net.portswigger.javatooling.api.Problem;
import net.portswigger.javatooling.api.Range;
import net.portswigger.javatooling.api.Severity;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.jupiter.api.Test;

class CompletionConverterTest
{
    @Test
    void convertsMethodAndTypeProposals()
    {
        var method = CompletionProposal.create(CompletionProposal.METHOD_REF, 10);
        method.setCompletion("format()".toCharArray());
        method.setName("format".toCharArray());
        // The declaring type is given in dotted L...; form and is expected back as the plain name
        // java.lang.String.
        method.setDeclarationSignature("Ljava.lang.String;".toCharArray());
        // Two parameters, String and Object[], returning String; the return type becomes
        // signature().type().
        method.setSignature("(Ljava.lang.String;[Ljava.lang.Object;)Ljava.lang.String;".toCharArray());
        method.setParameterNames(new char[][] {"fmt".toCharArray(), "args".toCharArray()});
        // AccVarargs shares its bit with AccTransient, so the flag set below holds TRANSIENT and
        // the varargs mark shows up only on the last Parameter.
        method.setFlags(Flags.AccPublic | Flags.AccStatic | Flags.AccVarargs);
        // The replace range is expected back unchanged as Range(4, 10).
        method.setReplaceRange(4, 10);
        method.setRelevance(42);

        var converted = CompletionConverter.convertCompletionProposal(method);

        assertEquals(Kind.METHOD_REF, converted.kind());
        assertEquals("format()", converted.completion());
        assertEquals("format", converted.name());
        assertEquals(42, converted.relevance());
        assertEquals("java.lang.String", converted.declarationSignature());
        assertEquals("java.lang.String", converted.signature().type());
        // Only the last parameter is marked varargs, and its array type is written with brackets.
        assertEquals(List.of(new Parameter("java.lang.String", "fmt", false), new Parameter("java.lang.Object[]", "args", true)),
                converted.signature().parameters());
        assertEquals(new Range(4, 10), converted.range());
        assertEquals(EnumSet.of(Flag.PUBLIC, Flag.STATIC, Flag.TRANSIENT), converted.flags());

        var type = CompletionProposal.create(CompletionProposal.TYPE_REF, 0);
        // The completion is fully qualified while the name is simple; both are copied through as
        // given.
        type.setCompletion("java.util.List".toCharArray());
        type.setName("List".toCharArray());
        type.setDeclarationSignature("java.util".toCharArray());
        type.setSignature("Ljava.util.List;".toCharArray());

        var convertedType = CompletionConverter.convertCompletionProposal(type);

        assertEquals(Kind.TYPE_REF, convertedType.kind());
        // A package name in the declaration signature is kept as it is, since it is not in
        // signature form.
        assertEquals("java.util", convertedType.declarationSignature());
        // A type signature converts to its dotted name with a null parameter list.
        assertEquals(new net.portswigger.javatooling.api.Signature("java.util.List", null), convertedType.signature());
        // No flags set gives an empty set rather than null.
        assertEquals(EnumSet.noneOf(Flag.class), convertedType.flags());
    }

    @Test
    void convertsPackageAndVariableProposalsByTheirSignatureForms()
    {
        // This proposal has no signature at all, and the converted signature is expected to be
        // null.
        var packageRef = CompletionProposal.create(CompletionProposal.PACKAGE_REF, 0);
        packageRef.setDeclarationSignature("java.util".toCharArray());
        var variable = CompletionProposal.create(CompletionProposal.LOCAL_VARIABLE_REF, 0);
        variable.setSignature("I".toCharArray());

        var convertedPackage = CompletionConverter.convertCompletionProposal(packageRef);
        var convertedVariable = CompletionConverter.convertCompletionProposal(variable);

        assertEquals(Kind.PACKAGE_REF, convertedPackage.kind());
        assertEquals("java.util", convertedPackage.declarationSignature());
        assertNull(convertedPackage.signature());
        assertEquals(new net.portswigger.javatooling.api.Signature("int", null), convertedVariable.signature());
    }

    @Test
    void classifiesTypeCompletions()
    {
        // Null input is classified as a type reference.
        assertEquals(Kind.TYPE_REF, CompletionConverter.resolveReferenceKind(null));
        // A dotted nested name is still classified as a type reference, not a package.
        assertEquals(Kind.TYPE_REF, CompletionConverter.resolveReferenceKind("java.util.Map.Entry".toCharArray()));
    }

    @Test
    void convertsJavadocTree()
    {
        // The source is parsed so that the test works on a real Javadoc node produced by the JDT
        // parser.
        var unit = CompletionConverterExample.parse("A.java", """
                /**
                 * Text {@link String} more.
                 * @since 1.0
                 */
                class A {}
                """);
        var javadoc = ((TypeDeclaration) unit.types().get(0)).getJavadoc();

        var root = CompletionConverter.convertJavadoc(javadoc);

        // The root node's text is the whole comment as the DOM prints it.
        assertEquals(javadoc.toString(), root.decl());
        assertEquals(Optional.empty(), root.tag());
        // Two top fragments: the untagged description first, then the @since tag.
        assertEquals(2, root.fragments().size());
        var description = root.fragments().get(0);
        // The description splits into the text before the link, the link itself, and the text
        // after it.
        assertEquals(3, description.fragments().size());
        // Text fragments keep their surrounding spaces, here the trailing one.
        assertEquals(new JavadocNode("Text "), description.fragments().get(0));
        var link = description.fragments().get(1);
        assertEquals("{@link String}", link.decl());
        // The link node's only child is its reference, as a leaf.
        assertEquals(List.of(new JavadocNode("String")), link.fragments());
        var since = root.fragments().get(1);
        assertTrue(since.decl().contains("@since 1.0"));
        // The tag's text fragment keeps its leading space.
        assertEquals(List.of(new JavadocNode(" 1.0")), since.fragments());
    }

    @Test
    void convertsCompilerProblems()
    {
        var source = """
                class A
                {
                    java.util.List raw;
                    int n = missing;
                }
                """;
        var unit = CompletionConverterExample.parse("A.java", source);

        var converted = CompletionConverter.convertProblems(CompletionConverterExample.problems(unit));

        // indexOf finds the offsets because each text occurs once in the source.
        var missing = source.indexOf("missing");
        var raw = source.indexOf("java.util.List");
        // Exactly these two severities come back; no INFO or NONE problems appear.
        assertEquals(Set.of(Severity.ERROR, Severity.WARNING), converted.stream().map(Problem::severity).collect(Collectors.toSet()));
        // Range ends are inclusive, so missing at offset m gives Range(m, m + 6).
        assertTrue(converted.stream().anyMatch(p -> p.severity() == Severity.ERROR && p.lineNumber() == 4
                && p.location().equals(new Range(missing, missing + "missing".length() - 1))));
        assertTrue(converted.stream().anyMatch(p -> p.severity() == Severity.WARNING && p.lineNumber() == 3
                && p.location().equals(new Range(raw, raw + "java.util.List".length() - 1))));
        // Null input gives an empty set instead of throwing.
        assertEquals(Set.of(), CompletionConverter.convertProblems(null));
    }
}
