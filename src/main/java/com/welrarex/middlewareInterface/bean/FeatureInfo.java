package com.welrarex.middlewareInterface.bean;

/**
 * One fast-learn feature as the engine fills it.
 */
public class FeatureInfo {

    private String sku;

    public String getSku() {
        return sku;
    }
}
