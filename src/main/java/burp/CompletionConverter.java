/*
 * Converts Eclipse JDT completion data into the net.portswigger.javatooling.api model.
 * convertCompletionProposal first resolves a Kind and then uses it to pick how the declaration
 * signature and signature are rendered; the other proposal fields are copied with null-preserving
 * conversions. convertJavadoc walks a Javadoc AST recursively into JavadocNode trees, and
 * convertProblems maps compiler problems to Problem values with a Severity. Tag names and
 * exception-name checks compare against entries fetched through decryptString, which reads a
 * 33-slot table built once in the static initializer and fills a parallel cache on first use of
 * each slot.
 */
package burp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.portswigger.javatooling.api.CompletionProposal;
import net.portswigger.javatooling.api.Flag;
import net.portswigger.javatooling.api.JavadocNode;
import net.portswigger.javatooling.api.JavadocTag;
import net.portswigger.javatooling.api.Kind;
import net.portswigger.javatooling.api.Parameter;
import net.portswigger.javatooling.api.Problem;
import net.portswigger.javatooling.api.Range;
import net.portswigger.javatooling.api.Severity;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TagElement;

class CompletionConverter
{
    /**
     * Holds one packed entry per slot, indexed by the value decryptString computes from a string
     * id; set once by the static initializer, and a slot may stay null.
     */
    private static final String[] encryptedStrings;
    /**
     * Parallel cache to encryptedStrings: a slot stays null until decryptString first produces its
     * text, and it is keyed only by slot, so the first key used for a slot decides the cached
     * value for every later call.
     */
    private static final String[] stringCache;

    static CompletionProposal convertCompletionProposal(org.eclipse.jdt.core.CompletionProposal completionProposal)
    {
        // The kind is resolved first because both signature conversions below switch on it, and a
        // null kind makes both of them return null.
        var kind = convertKind(completionProposal.getKind(), completionProposal.getCompletion());

        var completion = completionToString(completionProposal.getCompletion());
        var relevance = completionProposal.getRelevance();
        var name = nameToString(completionProposal.getName());
        var declarationSignature = convertDeclarationSignature(kind, completionProposal);
        var signature = convertSignature(kind, completionProposal);
        // Carries the proposal's replace offsets unchanged, marking the text span the completion
        // replaces.
        var range = toRange(completionProposal.getReplaceStart(), completionProposal.getReplaceEnd());
        var flags = toFlags(completionProposal.getFlags());

        return new CompletionProposal(kind, completion, relevance, name, declarationSignature, signature, range, flags);
    }

    /**
     * Builds the root node from the whole comment text, with each top-level tag element converted
     * as a child through convertJavadocFragments.
     */
    static JavadocNode convertJavadoc(Javadoc javadoc)
    {
        var decl = javadoc.toString();
        // The root itself is not a tag, so it carries an empty tag rather than null.
        Optional<JavadocTag> tag = Optional.empty();
        var fragments = convertJavadocFragments(javadoc.tags());
        return new JavadocNode(decl, tag, fragments);
    }

    /**
     * Converts each element independently and keeps the input order; Stream.toList accepts the
     * null entries that convertJavadocElement can return.
     */
    private static List<JavadocNode> convertJavadocFragments(List<?> tags)
    {
        return tags.stream().map(CompletionConverter::convertJavadocElement).toList();
    }

    private static JavadocNode convertJavadocElement(Object e)
    {
        return switch (e)
        {
            // Tag elements recurse into their own fragments, so nested inline tags become nested
            // JavadocNode children at any depth.
            case TagElement tagElement ->
            {
                var decl = e.toString();
                // An unrecognised tag name makes toJavadocTag return null, which becomes an empty
                // Optional rather than an error.
                var tag = Optional.ofNullable(toJavadocTag(tagElement.getTagName()));
                var fragments = convertJavadocFragments(tagElement.fragments());
                yield new JavadocNode(decl, tag, fragments);
            }
            // A null element is passed through as a null child instead of throwing, so consumers
            // of the fragment list must handle null entries.
            case null -> null;
            // Any other fragment, such as plain text or a name, becomes a leaf node holding only
            // its string form.
            default ->
            {
                var decl = e.toString();
                yield new JavadocNode(decl);
            }
        };
    }

    /**
     * A null array yields the immutable empty set; otherwise the problems are collected into a
     * set, so the input order is not kept.
     */
    static Set<Problem> convertProblems(CategorizedProblem[] problems)
    {
        return problems == null
                ? Collections.emptySet()
                : Arrays.stream(problems)
                        .map(CompletionConverter::convertProblem)
                        .collect(Collectors.toSet());
    }

    private static Problem convertProblem(CategorizedProblem categorizedProblem)
    {
        var message = categorizedProblem.getMessage();
        var severity = convertSeverity(categorizedProblem);
        var sourceLineNumber = categorizedProblem.getSourceLineNumber();
        // Source start and end are copied as given by the compiler problem, alongside the separate
        // line number.
        var sourceLocation = new Range(categorizedProblem.getSourceStart(), categorizedProblem.getSourceEnd());
        return new Problem(message, severity, sourceLineNumber, sourceLocation);
    }

    /**
     * Checks run in priority order, so a problem reporting more than one level maps to the most
     * severe one, and a problem reporting none maps to NONE.
     */
    private static Severity convertSeverity(CategorizedProblem categorizedProblem)
    {
        if (categorizedProblem.isError()) return Severity.ERROR;
        if (categorizedProblem.isWarning()) return Severity.WARNING;
        if (categorizedProblem.isInfo()) return Severity.INFO;
        return Severity.NONE;
    }

    /**
     * One-to-one mapping from the JDT proposal constants; only TYPE_REF looks at the completion
     * text, and any constant not listed yields null, which later makes both signatures null.
     */
    private static Kind convertKind(int kind, char[] completion)
    {
        return switch (kind)
        {
            case org.eclipse.jdt.core.CompletionProposal.ANONYMOUS_CLASS_DECLARATION -> Kind.ANONYMOUS_CLASS_DECLARATION;
            case org.eclipse.jdt.core.CompletionProposal.FIELD_REF -> Kind.FIELD_REF;
            case org.eclipse.jdt.core.CompletionProposal.FIELD_IMPORT -> Kind.FIELD_IMPORT;
            case org.eclipse.jdt.core.CompletionProposal.KEYWORD -> Kind.KEYWORD;
            case org.eclipse.jdt.core.CompletionProposal.LABEL_REF -> Kind.LABEL_REF;
            case org.eclipse.jdt.core.CompletionProposal.LOCAL_VARIABLE_REF -> Kind.LOCAL_VARIABLE_REF;
            case org.eclipse.jdt.core.CompletionProposal.METHOD_REF -> Kind.METHOD_REF;
            case org.eclipse.jdt.core.CompletionProposal.METHOD_DECLARATION -> Kind.METHOD_DECLARATION;
            case org.eclipse.jdt.core.CompletionProposal.POTENTIAL_METHOD_DECLARATION -> Kind.POTENTIAL_METHOD_DECLARATION;
            case org.eclipse.jdt.core.CompletionProposal.METHOD_IMPORT -> Kind.METHOD_IMPORT;
            case org.eclipse.jdt.core.CompletionProposal.METHOD_REF_WITH_CASTED_RECEIVER -> Kind.METHOD_REF_WITH_CASTED_RECEIVER;
            case org.eclipse.jdt.core.CompletionProposal.PACKAGE_REF -> Kind.PACKAGE_REF;
            // Type references are refined by name, so a type reference may come back as
            // EXCEPTION_REF instead of TYPE_REF.
            case org.eclipse.jdt.core.CompletionProposal.TYPE_REF -> resolveReferenceKind(completion);
            case org.eclipse.jdt.core.CompletionProposal.TYPE_IMPORT -> Kind.TYPE_IMPORT;
            case org.eclipse.jdt.core.CompletionProposal.VARIABLE_DECLARATION -> Kind.VARIABLE_DECLARATION;
            case org.eclipse.jdt.core.CompletionProposal.ANNOTATION_ATTRIBUTE_REF -> Kind.ANNOTATION_ATTRIBUTE_REF;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_BLOCK_TAG -> Kind.JAVADOC_BLOCK_TAG;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_FIELD_REF -> Kind.JAVADOC_FIELD_REF;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_INLINE_TAG -> Kind.JAVADOC_INLINE_TAG;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_METHOD_REF -> Kind.JAVADOC_METHOD_REF;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_PARAM_REF -> Kind.JAVADOC_PARAM_REF;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_TYPE_REF -> Kind.JAVADOC_TYPE_REF;
            case org.eclipse.jdt.core.CompletionProposal.JAVADOC_VALUE_REF -> Kind.JAVADOC_VALUE_REF;
            case org.eclipse.jdt.core.CompletionProposal.FIELD_REF_WITH_CASTED_RECEIVER -> Kind.FIELD_REF_WITH_CASTED_RECEIVER;
            case org.eclipse.jdt.core.CompletionProposal.CONSTRUCTOR_INVOCATION -> Kind.CONSTRUCTOR_INVOCATION;
            case org.eclipse.jdt.core.CompletionProposal.ANONYMOUS_CLASS_CONSTRUCTOR_INVOCATION -> Kind.ANONYMOUS_CLASS_CONSTRUCTOR_INVOCATION;
            case org.eclipse.jdt.core.CompletionProposal.MODULE_DECLARATION -> Kind.MODULE_DECLARATION;
            case org.eclipse.jdt.core.CompletionProposal.MODULE_REF -> Kind.MODULE_REF;
            case org.eclipse.jdt.core.CompletionProposal.LAMBDA_EXPRESSION -> Kind.LAMBDA_EXPRESSION;
            case org.eclipse.jdt.core.CompletionProposal.METHOD_NAME_REFERENCE -> Kind.METHOD_NAME_REFERENCE;
            default -> null;
        };
    }

    /**
     * Classifies a type completion by its normalised, lowercased name against entries from the
     * string table, falling back to TYPE_REF.
     */
    static Kind resolveReferenceKind(final char[] completion)
    {
        // Falls back to TYPE_REF when there is no completion text or when the first table entry
        // used below is absent, so the later comparisons never see a null argument.
        if (completion == null || decryptString(17181, 15189) == null)
        {
            return Kind.TYPE_REF;
        }
        // Lowercasing makes the suffix and equality tests below case-insensitive, provided the
        // table entries themselves are lowercase.
        var simpleName = TypeNames.normalize(new String(completion)).toLowerCase();
        // A match on either suffix or on the exact name is enough; all three entries come from
        // decryptString with fixed ids and keys.
        if (simpleName.endsWith(decryptString(17181, 15189)) || simpleName.endsWith(decryptString(17154, 10666)) || simpleName.equals(decryptString(17176, -7061)))
        {
            return Kind.EXCEPTION_REF;
        }
        return Kind.TYPE_REF;
    }

    /**
     * Keeps null as null instead of producing the text "null" that String.valueOf would give for a
     * null object.
     */
    private static String completionToString(final char[] completion)
    {
        return completion == null ? null : String.valueOf(completion);
    }

    private static String nameToString(final char[] name)
    {
        return name == null ? null : String.valueOf(name);
    }

    private static Range toRange(final int replaceStart, final int replaceEnd)
    {
        return new Range(replaceStart, replaceEnd);
    }

    /**
     * Renders the declaring signature in one of two ways depending on the kind, returning null
     * when the kind is unknown or the proposal has no declaration signature.
     */
    private static String convertDeclarationSignature(final Kind kind, final org.eclipse.jdt.core.CompletionProposal completionProposal)
    {
        var charSignature = completionProposal.getDeclarationSignature();
        if (kind == null || charSignature == null)
        {
            return null;
        }

        return switch (kind)
        {
            // For these kinds the declaration signature is a type signature, so Signature.toString
            // turns a form such as Ljava.lang.String; into java.lang.String.
            case ANONYMOUS_CLASS_DECLARATION, FIELD_REF, KEYWORD, LABEL_REF, LOCAL_VARIABLE_REF, METHOD_REF,
                 METHOD_DECLARATION, VARIABLE_DECLARATION, POTENTIAL_METHOD_DECLARATION,
                 METHOD_NAME_REFERENCE, ANNOTATION_ATTRIBUTE_REF, JAVADOC_FIELD_REF, JAVADOC_METHOD_REF,
                 JAVADOC_VALUE_REF -> Signature.toString(String.valueOf(charSignature));
            // For these kinds the raw characters are kept unchanged instead of being decoded as a
            // signature.
            case JAVADOC_PARAM_REF, JAVADOC_BLOCK_TAG, JAVADOC_INLINE_TAG, FIELD_IMPORT, METHOD_IMPORT, TYPE_IMPORT,
                 PACKAGE_REF, TYPE_REF, JAVADOC_TYPE_REF ->
                    String.valueOf(charSignature);
            // Kinds not listed above, such as EXCEPTION_REF, CONSTRUCTOR_INVOCATION or
            // LAMBDA_EXPRESSION, get no declaration signature.
            default -> null;
        };
    }

    /**
     * Chooses a method-style signature with parameters or a plain single-type signature based on
     * the kind, returning null for an unknown kind or a missing signature.
     */
    private static net.portswigger.javatooling.api.Signature convertSignature(
            final Kind kind,
            final org.eclipse.jdt.core.CompletionProposal completionProposal
    )
    {
        var charSignature = completionProposal.getSignature();
        if (kind == null || charSignature == null)
        {
            return null;
        }
        return switch (kind)
        {
            // Method-like kinds are split into return type and parameters; the varargs flag comes
            // from the proposal's own flags and only marks the last parameter.
            case ANONYMOUS_CLASS_DECLARATION, KEYWORD, LABEL_REF, METHOD_REF,
                 METHOD_NAME_REFERENCE, JAVADOC_METHOD_REF ->
                    convertMethodSignature(charSignature, completionProposal.findParameterNames(null), Flags.isVarargs(completionProposal.getFlags()));
            // These kinds hold a single type signature, rendered as one string with no parameter
            // list.
            case FIELD_REF, METHOD_DECLARATION, PACKAGE_REF, VARIABLE_DECLARATION, POTENTIAL_METHOD_DECLARATION,
                 JAVADOC_FIELD_REF, JAVADOC_BLOCK_TAG, FIELD_IMPORT, METHOD_IMPORT, METHOD_REF_WITH_CASTED_RECEIVER,
                 FIELD_REF_WITH_CASTED_RECEIVER, LOCAL_VARIABLE_REF, TYPE_REF, ANNOTATION_ATTRIBUTE_REF,
                 JAVADOC_TYPE_REF, JAVADOC_VALUE_REF ->
                    convertPlainSignature(charSignature);
            // Unlisted kinds, including EXCEPTION_REF and CONSTRUCTOR_INVOCATION, produce no
            // signature.
            default ->
                    null;
        };
    }

    /**
     * Takes a method signature such as (ILjava.lang.String;)V and yields return type void with
     * parameters int and java.lang.String.
     */
    private static net.portswigger.javatooling.api.Signature convertMethodSignature(
            final char[] charSignature,
            final char[][] parameterNames,
            final boolean isVarargs
    )
    {
        var returnType = Signature.toString(String.valueOf(Signature.getReturnType(charSignature)));
        var params = convertParameters(charSignature, parameterNames, isVarargs);
        return new net.portswigger.javatooling.api.Signature(returnType, params);
    }

    /**
     * The parameter list is null here, which separates a plain type signature from a method with
     * no parameters, whose list is empty.
     */
    private static net.portswigger.javatooling.api.Signature convertPlainSignature(final char[] charSignature)
    {
        var signature = Signature.toString(String.valueOf(charSignature));
        return new net.portswigger.javatooling.api.Signature(signature, null);
    }

    /**
     * Walks the parameter types in declaration order, pairing each with the name at the same index
     * when names are available.
     */
    private static List<Parameter> convertParameters(
            final char[] signature,
            final char[][] parameterNames,
            final boolean isVarargs
    )
    {
        var types = Signature.getParameterTypes(signature);
        var params = new LinkedList<Parameter>();

        for (int i = 0; i < types.length; i++)
        {
            var type = types[i];
            // A null names array leaves every name null; a non-null array is indexed by type
            // position, so it must have at least as many entries as there are types.
            var name = parameterNames == null ? null : parameterNames[i];
            var parameter = new Parameter(
                    Signature.toString(String.valueOf(type)),
                    name == null ? null : String.valueOf(name),
                    isVarargs && i == types.length - 1
            );
            params.add(parameter);
        }

        return params;
    }

    /**
     * Tests each supported modifier bit of the proposal flags independently, so any combination of
     * the listed bits is kept, and bits with no Flag counterpart are dropped.
     */
    private static EnumSet<Flag> toFlags(int proposalFlags)
    {
        // Collected in a list first because EnumSet.copyOf throws on an empty collection that is
        // not itself an EnumSet.
        List<Flag> flags = new ArrayList<>();
        if (Flags.isAbstract(proposalFlags))
        {
            flags.add(Flag.ABSTRACT);
        }
        if (Flags.isAnnotation(proposalFlags))
        {
            flags.add(Flag.ANNOTATION);
        }
        if (Flags.isAnnnotationDefault(proposalFlags))
        {
            flags.add(Flag.ANNOTATION_DEFAULT);
        }
        if (Flags.isDefaultMethod(proposalFlags))
        {
            flags.add(Flag.DEFAULT_METHOD);
        }
        if (Flags.isDeprecated(proposalFlags))
        {
            flags.add(Flag.DEPRECATED);
        }
        if (Flags.isEnum(proposalFlags))
        {
            flags.add(Flag.ENUM);
        }
        if (Flags.isFinal(proposalFlags))
        {
            flags.add(Flag.FINAL);
        }
        if (Flags.isInterface(proposalFlags))
        {
            flags.add(Flag.INTERFACE);
        }
        if (Flags.isModule(proposalFlags))
        {
            flags.add(Flag.MODULE);
        }
        if (Flags.isNative(proposalFlags))
        {
            flags.add(Flag.NATIVE);
        }
        if (Flags.isNonSealed(proposalFlags))
        {
            flags.add(Flag.NON_SEALED);
        }
        if (Flags.isPrivate(proposalFlags))
        {
            flags.add(Flag.PRIVATE);
        }
        if (Flags.isProtected(proposalFlags))
        {
            flags.add(Flag.PROTECTED);
        }
        if (Flags.isPublic(proposalFlags))
        {
            flags.add(Flag.PUBLIC);
        }
        if (Flags.isRecord(proposalFlags))
        {
            flags.add(Flag.RECORD);
        }
        if (Flags.isSealed(proposalFlags))
        {
            flags.add(Flag.SEALED);
        }
        if (Flags.isStatic(proposalFlags))
        {
            flags.add(Flag.STATIC);
        }
        if (Flags.isStrictfp(proposalFlags))
        {
            flags.add(Flag.STRICTFP);
        }
        if (Flags.isSynchronized(proposalFlags))
        {
            flags.add(Flag.SYNCHRONIZED);
        }
        if (Flags.isTransient(proposalFlags))
        {
            flags.add(Flag.TRANSIENT);
        }
        if (Flags.isVolatile(proposalFlags))
        {
            flags.add(Flag.VOLATILE);
        }

        // An empty list takes the noneOf branch, which is what avoids the exception copyOf would
        // throw.
        return flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
    }

    /**
     * Maps a JDT tag name to a JavadocTag by exact, case-sensitive comparison against table
     * entries; the first match wins, and a null or unmatched name gives null.
     */
    private static JavadocTag toJavadocTag(String tagName)
    {
        if (tagName == null)
        {
            return null;
        }

        // Each comparison uses tagName.equals, so a table entry that is null simply fails to match
        // and the search moves on to the next tag.
        if (tagName.equals(decryptString(17162, 23411))) return JavadocTag.AUTHOR;
        if (tagName.equals(decryptString(17160, 3505))) return JavadocTag.CODE;
        if (tagName.equals(decryptString(17163, 10328))) return JavadocTag.DEPRECATED;
        if (tagName.equals(decryptString(17156, -13277))) return JavadocTag.DOCROOT;
        if (tagName.equals(decryptString(17170, 14722))) return JavadocTag.EXCEPTION;
        if (tagName.equals(decryptString(17164, 17475))) return JavadocTag.HIDDEN;
        if (tagName.equals(decryptString(17179, -18100))) return JavadocTag.INDEX;
        if (tagName.equals(decryptString(17155, 13736))) return JavadocTag.INHERITDOC;
        if (tagName.equals(decryptString(17161, 4940))) return JavadocTag.LINK;
        if (tagName.equals(decryptString(17158, 16549))) return JavadocTag.LINKPLAIN;
        if (tagName.equals(decryptString(17182, -6773))) return JavadocTag.LITERAL;
        if (tagName.equals(decryptString(17165, 5266))) return JavadocTag.PARAM;
        if (tagName.equals(decryptString(17178, -5392))) return JavadocTag.PROVIDES;
        if (tagName.equals(decryptString(17171, -3632))) return JavadocTag.RETURN;
        if (tagName.equals(decryptString(17175, 122))) return JavadocTag.SEE;
        if (tagName.equals(decryptString(17180, -28730))) return JavadocTag.SERIAL;
        if (tagName.equals(decryptString(17168, -25423))) return JavadocTag.SERIALDATA;
        if (tagName.equals(decryptString(17152, 27229))) return JavadocTag.SERIALFIELD;
        if (tagName.equals(decryptString(17172, -23905))) return JavadocTag.SINCE;
        if (tagName.equals(decryptString(17212, -4371))) return JavadocTag.SUMMARY;
        if (tagName.equals(decryptString(17183, 19121))) return JavadocTag.THROWS;
        if (tagName.equals(decryptString(17169, -22308))) return JavadocTag.USES;
        if (tagName.equals(decryptString(17166, 20201))) return JavadocTag.VALUE;
        if (tagName.equals(decryptString(17174, 27619))) return JavadocTag.VERSION;
        if (tagName.equals(decryptString(17157, 9253))) return JavadocTag.API_NOTE;
        if (tagName.equals(decryptString(17177, -3912))) return JavadocTag.IMPL_SPEC;
        if (tagName.equals(decryptString(17159, 10658))) return JavadocTag.IMPL_NOTE;
        if (tagName.equals(decryptString(17173, 12572))) return JavadocTag.SNIPPET;
        if (tagName.equals(decryptString(17167, 31848))) return JavadocTag.HIGHLIGHT;
        if (tagName.equals(decryptString(17153, -5795))) return JavadocTag.REPLACE;
        return null;
    }

    // Unpacks the length-prefixed, XOR-masked string table from two packed data strings
    static
    {
        // Sized to the same 33 slots that decryptString can address.
        var decoded = new String[33];
        var count = 0;
        var encoded = "";
        // The first chunk's length is fixed here; every later chunk's length is read from the
        // character that follows the previous chunk.
        var chunkLength = 7;
        // Starts one before the data because each iteration increments position first to step over
        // a length character.
        var position = -1;
        var lastPart = false;
        while (!encoded.isEmpty())
        {
            // Steps past the length character so the chunk starts on data.
            position++;
            var chunkChars = encoded.substring(position, position + chunkLength).toCharArray();
            var index = 0;
            do
            {
                // Each character is XORed with a mask chosen by its position in the chunk, cycling
                // through seven values, so the same character decodes differently at different
                // offsets.
                int mask = switch (index % 7)
                {
                    case 0 -> 35;
                    case 1 -> 41;
                    case 2 -> 19;
                    case 3 -> 104;
                    case 4 -> 94;
                    case 5 -> 75;
                    default -> 27;
                };
                chunkChars[index] = (char) (chunkChars[index] ^ mask);
                index++;
            }
            while (index < chunkChars.length);
            // Decoded chunks fill slots in order, so slot numbers follow the order in which chunks
            // appear in the packed data.
            decoded[count++] = new String(chunkChars).intern();
            position += chunkLength;
            // While data remains in the current part, the character at the new position becomes
            // the next chunk length and is skipped at the start of the next iteration.
            if (position < encoded.length())
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // Once the second part has been fully read, unpacking stops.
            if (lastPart)
            {
                break;
            }
            // Switches to the second packed part, which starts with a fixed chunk length of 11 and
            // is flagged as the final part.
            encoded = "";
            chunkLength = 11;
            position = -1;
            lastPart = true;
        }
        // The cache starts all null, so every entry is decoded lazily on first request through
        // decryptString.
        encryptedStrings = decoded;
        stringCache = new String[33];
    }

    /**
     * Maps an id to a slot, derives two byte masks from the key, decodes the packed entry with
     * them on first use, and returns the cached result; the result is null when the slot has no
     * packed entry.
     */
    private static String decryptString(int stringId, int key)
    {
        // The id is XORed with 0x431c and cut to 16 bits; for example 17181 gives slot 1 and 17212
        // gives slot 32, and the ids used in this class fall within 0 to 32.
        int stringIndex = (stringId ^ 0x431c) & 0xFFFF;
        // Decoding happens at most once per slot while it succeeds; slots with no packed entry are
        // retried on every call and keep returning null.
        if (stringCache[stringIndex] == null && encryptedStrings[stringIndex] != null)
        {
            char[] chars = encryptedStrings[stringIndex].toCharArray();
            // The offset comes from a fixed 256-entry table selected by the low byte of the
            // entry's first packed character, so different entries start with different masks.
            int offset = switch (chars[0] & 0xFF)
            {
                case 0 -> 76;
                case 1 -> 39;
                case 2 -> 40;
                case 3 -> 147;
                case 4 -> 63;
                case 5 -> 138;
                case 6 -> 90;
                case 7 -> 209;
                case 8 -> 212;
                case 9 -> 88;
                case 10 -> 244;
                case 11 -> 10;
                case 12 -> 208;
                case 13 -> 233;
                case 14 -> 130;
                case 15 -> 161;
                case 16 -> 11;
                case 17 -> 117;
                case 18 -> 67;
                case 19 -> 142;
                case 20 -> 248;
                case 21 -> 106;
                case 22 -> 93;
                case 23 -> 159;
                case 24 -> 53;
                case 25 -> 72;
                case 26 -> 203;
                case 27 -> 177;
                case 28 -> 188;
                case 29 -> 198;
                case 30 -> 33;
                case 31 -> 163;
                case 32 -> 27;
                case 33 -> 250;
                case 34 -> 86;
                case 35 -> 255;
                case 36 -> 236;
                case 37 -> 160;
                case 38 -> 221;
                case 39 -> 141;
                case 40 -> 162;
                case 41 -> 239;
                case 42 -> 57;
                case 43 -> 4;
                case 44 -> 19;
                case 45 -> 158;
                case 46 -> 230;
                case 47 -> 103;
                case 48 -> 115;
                case 49 -> 213;
                case 50 -> 168;
                case 51 -> 234;
                case 52 -> 240;
                case 53 -> 251;
                case 54 -> 133;
                case 55 -> 139;
                case 56 -> 78;
                case 57 -> 2;
                case 58 -> 66;
                case 59 -> 116;
                case 60 -> 102;
                case 61 -> 5;
                case 62 -> 13;
                case 63 -> 217;
                case 64 -> 224;
                case 65 -> 197;
                case 66 -> 62;
                case 67 -> 50;
                case 68 -> 132;
                case 69 -> 145;
                case 70 -> 227;
                case 71 -> 181;
                case 72 -> 96;
                case 73 -> 101;
                case 74 -> 105;
                case 75 -> 89;
                case 76 -> 44;
                case 77 -> 175;
                case 78 -> 51;
                case 79 -> 167;
                case 80 -> 146;
                case 81 -> 183;
                case 82 -> 202;
                case 83 -> 140;
                case 84 -> 215;
                case 85 -> 77;
                case 86 -> 199;
                case 87 -> 81;
                case 88 -> 178;
                case 89 -> 121;
                case 90 -> 46;
                case 91 -> 191;
                case 92 -> 9;
                case 93 -> 204;
                case 94 -> 176;
                case 95 -> 186;
                case 96 -> 223;
                case 97 -> 82;
                case 98 -> 73;
                case 99 -> 84;
                case 100 -> 241;
                case 101 -> 189;
                case 102 -> 237;
                case 103 -> 83;
                case 104 -> 156;
                case 105 -> 245;
                case 106 -> 136;
                case 107 -> 222;
                case 108 -> 126;
                case 109 -> 201;
                case 110 -> 25;
                case 111 -> 180;
                case 112 -> 232;
                case 113 -> 247;
                case 114 -> 80;
                case 115 -> 64;
                case 116 -> 79;
                case 117 -> 34;
                case 118 -> 98;
                case 119 -> 49;
                case 120 -> 112;
                case 121 -> 120;
                case 122 -> 228;
                case 123 -> 99;
                case 124 -> 220;
                case 125 -> 7;
                case 126 -> 165;
                case 127 -> 134;
                case 128 -> 157;
                case 129 -> 119;
                case 130 -> 205;
                case 131 -> 226;
                case 132 -> 30;
                case 133 -> 54;
                case 134 -> 43;
                case 135 -> 125;
                case 136 -> 18;
                case 137 -> 107;
                case 138 -> 243;
                case 139 -> 114;
                case 140 -> 70;
                case 141 -> 127;
                case 142 -> 187;
                case 143 -> 216;
                case 144 -> 6;
                case 145 -> 111;
                case 146 -> 225;
                case 147 -> 253;
                case 148 -> 94;
                case 149 -> 235;
                case 150 -> 60;
                case 151 -> 249;
                case 152 -> 108;
                case 153 -> 68;
                case 154 -> 184;
                case 155 -> 15;
                case 156 -> 150;
                case 157 -> 123;
                case 158 -> 97;
                case 159 -> 137;
                case 160 -> 37;
                case 161 -> 122;
                case 162 -> 246;
                case 163 -> 206;
                case 164 -> 196;
                case 165 -> 192;
                case 166 -> 211;
                case 167 -> 14;
                case 168 -> 128;
                case 169 -> 179;
                case 170 -> 0;
                case 171 -> 171;
                case 172 -> 149;
                case 173 -> 154;
                case 174 -> 65;
                case 175 -> 254;
                case 176 -> 218;
                case 177 -> 35;
                case 178 -> 174;
                case 179 -> 155;
                case 180 -> 229;
                case 181 -> 144;
                case 182 -> 59;
                case 183 -> 31;
                case 184 -> 164;
                case 185 -> 210;
                case 186 -> 91;
                case 187 -> 32;
                case 188 -> 29;
                case 189 -> 52;
                case 190 -> 95;
                case 191 -> 12;
                case 192 -> 135;
                case 193 -> 22;
                case 194 -> 45;
                case 195 -> 21;
                case 196 -> 41;
                case 197 -> 238;
                case 198 -> 38;
                case 199 -> 92;
                case 200 -> 71;
                case 201 -> 170;
                case 202 -> 190;
                case 203 -> 166;
                case 204 -> 148;
                case 205 -> 17;
                case 206 -> 152;
                case 207 -> 104;
                case 208 -> 100;
                case 209 -> 20;
                case 210 -> 61;
                case 211 -> 182;
                case 212 -> 58;
                case 213 -> 110;
                case 214 -> 185;
                case 215 -> 143;
                case 216 -> 219;
                case 217 -> 131;
                case 218 -> 242;
                case 219 -> 153;
                case 220 -> 124;
                case 221 -> 214;
                case 222 -> 48;
                case 223 -> 118;
                case 224 -> 231;
                case 225 -> 200;
                case 226 -> 129;
                case 227 -> 85;
                case 228 -> 113;
                case 229 -> 8;
                case 230 -> 26;
                case 231 -> 56;
                case 232 -> 169;
                case 233 -> 23;
                case 234 -> 47;
                case 235 -> 28;
                case 236 -> 173;
                case 237 -> 69;
                case 238 -> 16;
                case 239 -> 3;
                case 240 -> 55;
                case 241 -> 87;
                case 242 -> 42;
                case 243 -> 151;
                case 244 -> 207;
                case 245 -> 36;
                case 246 -> 172;
                case 247 -> 75;
                case 248 -> 109;
                case 249 -> 252;
                case 250 -> 195;
                case 251 -> 74;
                case 252 -> 1;
                case 253 -> 24;
                case 254 -> 194;
                default -> 193;
            };
            // The low key byte minus the offset, wrapped into 0 to 255, seeds the mask for even
            // positions; key 15189 is 0x3B55, giving low byte 85 and high byte 59 before the
            // offset is subtracted.
            int evenMask = (key & 0xFF) - offset;
            // Wraps negative differences, so a low byte of 85 with offset 147 gives -62 plus 256,
            // which is 194.
            if (evenMask < 0)
            {
                evenMask += 256;
            }
            // The high byte of the key's lower 16 bits seeds the odd-position mask; a negative key
            // such as -7061 becomes 58475, whose high byte is 228 and low byte is 107.
            int oddMask = ((key & 0xFFFF) >>> 8) - offset;
            if (oddMask < 0)
            {
                oddMask += 256;
            }
            // Even and odd positions use separate masks that evolve independently.
            for (int i = 0; i < chars.length; i++)
            {
                if (i % 2 == 0)
                {
                    chars[i] = (char) (chars[i] ^ evenMask);
                    // The mask is rotated right by 3 bits within a byte and XORed with the
                    // character just decoded, so 1 becomes 32 before the XOR; each mask depends on
                    // earlier output, so decoding must run left to right.
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[i]) & 0xFF;
                }
                else
                {
                    chars[i] = (char) (chars[i] ^ oddMask);
                    // Same rotation for odd positions, fed only by odd-position output.
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[i]) & 0xFF;
                }
            }
            // Interning lets repeated lookups and equal strings elsewhere share one instance.
            stringCache[stringIndex] = new String(chars).intern();
        }
        return stringCache[stringIndex];
    }
}
