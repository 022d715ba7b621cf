package com.meltebex.util;

/**
 * Start and finish positions of one frame, as found by Helper.getPairFrame.
 */
public class PairInt {
    /**
     * Package-private, so classes in com.meltebex.util can set them directly; nothing checks start
     * <= finish.
     */
    int start;
    int finish;

    public PairInt(int start,int finish){
        this.start=start;
        this.finish=finish;
    }

    public int getStart(){
        return start;
    }

    public int getFinish(){
        return finish;
    }
}
