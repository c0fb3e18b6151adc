/**
 * Greets people, see {@link String#format}.
 *
 * @author example
 */
public class Greeter
{
    /**
     * @param format the greeting, with one %s
     * @return the greetings
     */
    public static String greet(String format, String... names)
    {
        return String.format(format, (Object[]) names) + missing;
    }
}
