package lex.mexicomusic.biz;

/**
 * Small helpers for comparing objects.
 */
class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise
     * a.equals(b) decides (so Lists compare element by element).
     */
    static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
