/*
 * Plain serializable holder for a price, a court number and options text.
 */
package com.syvaria.padelmode.objects;

import java.io.Serializable;

public class ACPrice implements Serializable {

    public int id;
    public float price;
    public int court;
    public String options;

    public ACPrice() {

    }

}
