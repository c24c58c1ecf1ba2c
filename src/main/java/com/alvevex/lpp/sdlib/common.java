/*
 * Keeps one static count for the whole process, held between 0 and 4; each increment or decrement
 * returns whether it changed the count.
 */
package com.alvevex.lpp.sdlib;

class common {
    static private int cUsingMP = 0;

    static public boolean incUsingMP() {
        boolean ok = false;
        // At 4 the count stays as it is and false returns.
        if (cUsingMP < 4) {
            ++cUsingMP;
            ok = true;
        }
        return ok;
    }
    static public boolean decUsingMP() {
        boolean ok = false;
        if (cUsingMP > 0) {
            --cUsingMP;
            ok = true;
        }
        return ok;
    }
    static public int getUsingMP() { return cUsingMP; }

}
