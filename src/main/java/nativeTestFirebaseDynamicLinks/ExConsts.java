package nativeTestFirebaseDynamicLinks;

/**
 * Names that the dynamic-links extension shares with its ActionScript caller.
 */
public class ExConsts {
    public static String ANE_NAME = "FirebaseDynamicLinks";

    // events
    public static String DYNAMIC_LINKS_CHECK = "onDynamicLinksCheck";
}
