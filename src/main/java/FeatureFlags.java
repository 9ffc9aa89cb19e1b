/**
 * Holds program-wide settings as public static, non-final fields: boolean switches, small integer
 * settings and string keys. Nothing here reads them, so any class can read or reassign them at run
 * time. A change is seen at once by every reader, with no locking. Defaults are set once, in
 * declaration order, when the class first loads.
 */
public final class FeatureFlags {
    public static boolean featureA = true;
    public static boolean featureB = false;
    public static boolean featureC = true;
    public static int configA = 2;
    public static int configB = 2;
    public static boolean featureD = false;
    public static int configC = 0;
    public static boolean featureE = true;
    public static boolean featureF = true;
    public static boolean featureG = false;
    public static boolean featureH = true;
    public static int configD = 1;
    public static boolean featureI = false;
    public static boolean featureJ = false;
    public static boolean featureK = false;
    public static boolean featureL = true;
    public static boolean featureM = false;
    public static boolean featureN = false;
    public static boolean featureO = true;
    public static boolean featureP = true;
    public static boolean featureQ = false;
    public static boolean featureR = false;

    // cfg keys
    public static String urlGameTemplate = "URL-TEMPLATE-GAME-XXX";
    /**
     * The key strings follow one pattern, an upper-case name ending in -XXX, and like the flags
     * they can be reassigned.
     */
    public static String urlOperator = "URL-OPERATOR-XXX";
    public static String urlPt = "URL-PT-XXX";
    public static String igpPromos = "IGP-PROMOS-XXX";
    public static String igpWn = "IGP-WN-XXX";
    public static String igpBs = "IGP-BS-XXX";
    public static String igpCategories = "IGP-CATEGORIES-XXX";
    public static String igpVersion = "IGP-VERSION-XXX";
    public static String urlOrange = "URL-ORANGE-XXX";
}
