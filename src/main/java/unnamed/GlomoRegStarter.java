package unnamed;

import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter {

    private static GlomoRegistrator registrator = null;
    private static String appInfo = "My Model Train,/icon.png,HG";
    //----------------------------------------------------------

    public static void start(MIDlet midlet) {
        String keyLicenceStr = "";
        boolean stop = false;
        if ((keyLicenceStr = GlomoRegistrator.CheckMidletsSecutiry(midlet, new String[]{appInfo})).compareTo("") == 0) {
            registrator = new GlomoRegistrator(midlet);
            stop = true;
        }
        if (stop) {
            RegThread rt = new RegThread(midlet, registrator);
            if (!((registrator.getDemoModeElapsed() > 2) && (registrator.isRegistered()))) {
                rt.start();
            }
        } else {
            try {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}//end class GlomoRegStarter
