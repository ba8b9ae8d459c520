/*
 * Holds a direction string with a prediction value; toString shows only the direction.
 */
package com.brarenor.quickmuni;

class Run {
    public String dir;
    public long prediction;
    /**
     * The Long argument is unboxed, so passing null throws NullPointerException.
     */
    public Run(String dir, Long prediction) {
        this.dir = dir;
        this.prediction = prediction;
    }
    
    @Override
    public String toString() { return dir; }
}
