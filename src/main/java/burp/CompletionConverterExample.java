/*
 * Parses the Java file named by the first argument, prints its compiler problems as converted by
 * CompletionConverter, then walks the syntax tree. For each class or interface, and each method
 * whose binding resolves, it prints a converted proposal, plus the converted Javadoc of any such
 * declaration that has one. Types are written as erased, dot-qualified JDT signatures by
 * typeSignature. The static parse and problems helpers are also used by the tests.
 */
package burp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;

// Runs the conversions on a Java source file; stands in for JDT's completion engine, which needs an Eclipse workspace,
// by making the METHOD_REF and TYPE_REF proposals that the engine would offer for the file's declarations
class CompletionConverterExample
{
    public static void main(String[] args) throws Exception
    {
        // Without a path there is nothing to parse, so the program exits with status 1.
        if (args.length == 0)
        {
            System.err.println("usage: CompletionConverterExample <file.java>");
            System.exit(1);
        }
        var file = Path.of(args[0]);
        // Only the file name is passed as the unit name, which the parser needs in order to
        // resolve bindings from raw source text.
        var unit = parse(file.getFileName().toString(), Files.readString(file));

        System.out.println("Problems:");
        CompletionConverter.convertProblems(problems(unit)).forEach(System.out::println);

        // Both visit methods return true, so nested types and their methods are visited too. Enums
        // and records are other node types and get no type proposal, though the methods inside
        // them still do.
        unit.accept(new ASTVisitor()
        {
            @Override
            public boolean visit(TypeDeclaration node)
            {
                printJavadoc(node.getName().getIdentifier(), node);
                // The binding is null when it cannot be resolved; the proposal is then printed
                // with only its name and completion set.
                var binding = node.resolveBinding();
                var proposal = CompletionProposal.create(CompletionProposal.TYPE_REF, node.getStartPosition());
                proposal.setCompletion(node.getName().getIdentifier().toCharArray());
                proposal.setName(node.getName().getIdentifier().toCharArray());
                if (binding != null)
                {
                    // The declaration signature here is the package name, such as java.util, not a
                    // type signature.
                    proposal.setDeclarationSignature(binding.getPackage().getName().toCharArray());
                    proposal.setSignature(typeSignature(binding).toCharArray());
                }
                System.out.println("Proposal: " + CompletionConverter.convertCompletionProposal(proposal));
                return true;
            }

            @Override
            public boolean visit(MethodDeclaration node)
            {
                printJavadoc(node.getName().getIdentifier(), node);
                var binding = node.resolveBinding();
                // A method with no binding gets no proposal, but returning true still lets the
                // visitor descend into its body.
                if (binding == null)
                {
                    return true;
                }
                // Each parameter type becomes an erased signature, so a List<String> parameter
                // becomes Ljava.util.List;.
                var parameterTypes = Arrays.stream(binding.getParameterTypes())
                        .map(CompletionConverterExample::typeSignature)
                        .toArray(String[]::new);
                // For parameters String and int returning void this gives (Ljava.lang.String;I)V.
                var signature = Signature.createMethodSignature(parameterTypes, typeSignature(binding.getReturnType()));
                var proposal = CompletionProposal.create(CompletionProposal.METHOD_REF, node.getStartPosition());
                proposal.setName(node.getName().getIdentifier().toCharArray());
                // The completion is always the name plus empty parentheses, whatever the
                // parameters are.
                proposal.setCompletion((node.getName().getIdentifier() + "()").toCharArray());
                proposal.setDeclarationSignature(typeSignature(binding.getDeclaringClass()).toCharArray());
                proposal.setSignature(signature.toCharArray());
                // Names come in declaration order, matching the order of the parameter types in
                // the signature.
                proposal.setParameterNames(((List<?>) node.parameters()).stream()
                        .map(p -> ((VariableDeclaration) p).getName().getIdentifier().toCharArray())
                        .toArray(char[][]::new));
                // The replaced range covers just the method name; a three-letter name at offset
                // 120 gives 120 to 123.
                proposal.setReplaceRange(node.getName().getStartPosition(),
                        node.getName().getStartPosition() + node.getName().getLength());
                // DOM modifier bits carry no varargs bit, so it is added from isVarargs.
                // AccVarargs is the same bit as AccTransient, which is why the test expects
                // TRANSIENT.
                proposal.setFlags(binding.getModifiers() | (binding.isVarargs() ? Flags.AccVarargs : 0));
                System.out.println("Proposal: " + CompletionConverter.convertCompletionProposal(proposal));
                return true;
            }
        });
    }

    static CompilationUnit parse(String unitName, String source)
    {
        var parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        var options = JavaCore.getOptions();
        // Compliance 21 sets the source level, so Java 21 syntax such as records parses without
        // errors.
        JavaCore.setComplianceOptions(JavaCore.VERSION_21, options);
        parser.setCompilerOptions(options);
        parser.setResolveBindings(true);
        // No classpath or source path is given, only the running VM's boot classpath. JDK types
        // resolve, while types from other libraries stay unresolved.
        parser.setEnvironment(null, null, null, true);
        parser.setUnitName(unitName);
        parser.setSource(source.toCharArray());
        return (CompilationUnit) parser.createAST(null);
    }

    static CategorizedProblem[] problems(CompilationUnit unit)
    {
        // Each problem is cast because convertProblems takes CategorizedProblem values.
        return Arrays.stream(unit.getProblems())
                .map(CategorizedProblem.class::cast)
                .toArray(CategorizedProblem[]::new);
    }

    private static void printJavadoc(String name, BodyDeclaration declaration)
    {
        // Declarations without a Javadoc comment print nothing here.
        if (declaration.getJavadoc() != null)
        {
            System.out.println("Javadoc of " + name + ": " + CompletionConverter.convertJavadoc(declaration.getJavadoc()));
        }
    }

    private static String typeSignature(ITypeBinding type)
    {
        // Erasure drops type arguments, and nested names keep their dots, so
        // java.util.Map.Entry<K,V> becomes Ljava.util.Map.Entry;.
        return Signature.createTypeSignature(type.getErasure().getQualifiedName(), true);
    }
}
