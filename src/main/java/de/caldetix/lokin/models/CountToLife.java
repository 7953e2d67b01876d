/*
 * Holds a mutable count together with a long time value and a liked flag, all set at construction
 * and changeable afterwards through setters or the step methods.
 */
package de.caldetix.lokin.models;

public class CountToLife {
    private int count;
    private long time;
    private boolean liked;


    public CountToLife(int count, long time, boolean liked) {
        this.count = count;
        this.time = time;
        this.liked = liked;
    }

    public long getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void incCount() {
        this.count++;
    }

    /**
     * No lower bound is kept, so decrementing at zero yields -1.
     */
    public void decCount() {
        this.count--;
    }
}
