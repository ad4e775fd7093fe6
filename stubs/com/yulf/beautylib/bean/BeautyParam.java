/*
 * Stand-in for com.yulf.beautylib.bean.BeautyParam (a GL beauty filter library not served on
 * Maven Central).
 */
package com.yulf.beautylib.bean;

public class BeautyParam {
    /** Skin smoothing, 0 (off) to 1. */
    public float beautyIntensity;
    /** Whitening, 0 (off) to 1. */
    public float complexionIntensity;
}
