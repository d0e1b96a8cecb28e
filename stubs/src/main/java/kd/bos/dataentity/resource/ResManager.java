/*
 * Stand-in for the host platform: localised texts; the stand-in gives the text passed in,
 * formatted with the arguments when there are any ({0} placeholders as a message format, else %s).
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
