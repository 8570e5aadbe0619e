/*
 * Stand-in for the maker's registration form thread, which cannot be had here. It shows no form
 * and grants nothing.
 */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {

    public RegThread(MIDlet midlet, GlomoRegistrator registrator) {
    }

    public void run() {
    }
}
