/*
 * Converts any object to its toString text, returning an empty string for null.
 */
package dk.alnolin.devicesdk.unity;

class WrapperUtils
{
    public static String objectToString(Object o)
    {
        return o != null ? o.toString() : "";
    }
}
