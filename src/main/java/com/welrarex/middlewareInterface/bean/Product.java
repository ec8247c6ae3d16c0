package com.welrarex.middlewareInterface.bean;

/**
 * One product of a pre-learn list; the engine reads both fields.
 */
public class Product {

    private final String sku;
    private final String name;

    public Product(String sku, String name) {
        this.sku = sku;
        this.name = name;
    }
}
