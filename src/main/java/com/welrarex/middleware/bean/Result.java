/*
 * Plain data holder: an Ai array, where each entry has box corner coordinates, two confidences,
 * rank strings and flags, plus an empty_scale flag.
 */
package com.welrarex.middleware.bean;

public class Result {


    public Ai[] ai;

    public boolean empty_scale;

    public static class Ai {
        public int index;
        public float x_topleft;
        public float y_topleft;
        public float x_bottomright;
        public float y_bottomright;
        public double box_confidence;
        public double rec_confidence;
        public String[] rank;
        public boolean exception_class;

        public float topX;

    }


}
