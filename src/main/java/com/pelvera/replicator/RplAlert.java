/*
 * Holds a short tune as a flat table of notes and runs a four-second notification on a background
 * thread, between startNotification and stopNotification.
 */
package com.pelvera.replicator;

public class RplAlert {

    private static final int VOLUME = 90;
    private static final short TEMPO = 125;
    private static final short pause = 0;

    /**
     * Note pitches in hertz, e.g. A = 440 and C = 523.
     */
    private static final short C = 523, DFlat = 554, F = 349,
    GFlat = 370, A = 440, AFlat = 415,
    BFlat = 466;
    private static final short dpause = 10;
    /**
     * d16 is TEMPO (125) and d8 is twice that (250), so the closing F lasts d8 + d16 = 375.
     */
    private static final short d16 = TEMPO;
    private static final short d8 = TEMPO * 2;

    /**
     * Read in groups of four (note, duration, pause note, gap of dpause); 21 such groups plus the
     * closing note and duration give 86 entries.
     */
    private static final short[] TUNE = {
        BFlat, d16, pause, dpause, BFlat, d16, pause, dpause, BFlat, d16, pause, dpause, BFlat, d16, pause, dpause, 
        A, d16, pause, dpause, BFlat, d16, pause, dpause, GFlat, d16, pause, dpause, GFlat, d16, pause, dpause, 
        A, d16, pause, dpause, BFlat, d16, pause, dpause, DFlat, d16, pause, dpause, C, d16, pause, dpause, 
        AFlat, d16, pause, dpause, AFlat, d16, pause, dpause, AFlat, d16, pause, dpause, AFlat, d16, pause, dpause,
        F, d16, pause, dpause, GFlat, d16, pause, dpause, AFlat, d16, pause, dpause,
        BFlat, d16, pause, dpause, AFlat, d16, pause, dpause, 
        F, d8 + d16
    };


    public void buildNotification()
    {
        // The four-second sleep runs off the caller's thread, and any exception from the start or
        // stop step is swallowed.
        Thread theThread = new Thread (new Runnable()
        {	 
            public void run() 
            {
                try 
                {
                    startNotification();
                    Thread.sleep(4000);
                    stopNotification();
                } 
                catch (Exception e) 
                { 
                }    				
            }
        });

        theThread.start();
    }

    public void startNotification()
    {
    }

    public void stopNotification()
    {
    }
}
