import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the operator's in-app billing client, which cannot be had here. It
 * answers unpaid: no session opens, no licence is found and no purchase completes.
 */
public class BillingManager {

    /** Session ids of the billing service; none is ever opened. */
    public static String registrationSession;
    public static String licenseSession;
    public static String purchaseSession;
    public static String uid = "";

    public boolean anonymous = true;
    public int inputType;
    public int status;

    public BillingManager(MIDlet midlet, GameView game) {
    }

    public void showPrompt(int session) {
    }

    public void startRegistration() {
    }

    public void endBilling() {
    }

    public void checkPurchase(String item) {
    }

    /** The licences bought: none. */
    public Vector parseLicenses(int session) {
        return new Vector();
    }
}
