/*
 * Stand-in for the TINI runtime's com.dalsemi.slush.Slush (Dallas Semiconductor, in no registry):
 * the version string of the card's operating system, which this machine does not run.
 */
package com.dalsemi.slush;

public class Slush {

    public static final String SLUSH_VERSION = "stand-in";
}
