/* Stand-in for the host platform (kd.bos): localised texts; the stand-in returns the given text with its arguments filled in. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : fill(text, args);
    }

    /** Fills %1, %2 ... (and {0}, {1} ...) with the arguments. */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        return fill(text, args);
    }

    private static String fill(String text, Object[] args) {
        String s = text;
        for (int i = args == null ? 0 : args.length; i > 0; i--) {
            s = s.replace("%" + i, String.valueOf(args[i - 1])).replace("{" + (i - 1) + "}", String.valueOf(args[i - 1]));
        }
        return s;
    }
}
