package burp;

class TypeNames
{
    // The simple name of a type: type arguments and array brackets dropped, the text after the last '.' kept
    static String normalize(String type)
    {
        var genericStart = type.indexOf('<');
        var arrayStart = type.indexOf('[');
        var end = genericStart >= 0 ? genericStart : arrayStart >= 0 ? arrayStart : type.length();
        var name = type.substring(0, end).trim();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
