/*
 * Stand-in for the maker's registration library, which cannot be had here. The security
 * comparison is real; the registration service it would ask always refuses.
 */
package GlomoReg;

import javax.microedition.midlet.MIDlet;

public class GlomoRegistrator {

    public GlomoRegistrator(MIDlet midlet) {
    }

    /**
     * "" when the midlet's MIDlet-1 attribute equals one of infos, else a message saying why not.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] infos) {
        String own = midlet.getAppProperty("MIDlet-1");
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].equals(own)) {
                return "";
            }
        }
        return "MIDlet-1 is not this application's: " + own;
    }

    public boolean isRegistered() {
        return false;
    }

    public int getDemoModeElapsed() {
        return 0;
    }
}
