/**
 * STAND-IN for the operator's in-app billing library, which cannot be had here. No
 * request is ever done (status 7 would be done), and it has no texts to show.
 */
public class BillingLib {

    public static void request(int session, int type, Object data) {
    }

    public static int status(int session) {
        return 0;
    }

    public static String getHeader(int session) {
        return "";
    }

    public static String getMessage(int session) {
        return "";
    }

    public static String getLeftKey(int session) {
        return "";
    }

    public static String getRightKey(int session) {
        return "";
    }
}
