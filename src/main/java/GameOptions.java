/**
 * Holds process-wide game settings as public static mutable fields, so any code can read or change
 * them without an instance; ten flags start false, six start true, and three integers start at 2,
 * 0 and 2.
 */
public final class GameOptions {
    public static boolean firstOffFlag = false;
    public static boolean secondOffFlag = false;
    public static boolean firstOnFlag = true;
    /**
     * Nothing here checks a range, so any int assigned elsewhere is kept exactly as given.
     */
    public static int firstIntSetting = 2;
    public static boolean thirdOffFlag = false;
    public static int secondIntSetting = 0;
    public static boolean secondOnFlag = true;
    public static boolean fourthOffFlag = false;
    public static boolean thirdOnFlag = true;
    public static int thirdIntSetting = 2;
    public static boolean fifthOffFlag = false;
    public static boolean sixthOffFlag = false;
    public static boolean seventhOffFlag = false;
    public static boolean fourthOnFlag = true;
    public static boolean eighthOffFlag = false;
    public static boolean ninthOffFlag = false;
    public static boolean tenthOffFlag = false;
    public static boolean fifthOnFlag = true;
    public static boolean sixthOnFlag = true;
}
