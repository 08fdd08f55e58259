/*
 * Holds a reader's product: its name, both prices as display strings, and its minutes.
 */
package com.selnevo.factorysun.activities.classes;

/** A product of a reader (sunbed) as the scanreader request lists it */
public class ProductSlashMinute {

    private final String name;
    /**
     * The prices stay strings and are shown exactly as given.
     */
    private final String yourPrice;
    private final String fullPrice;
    /**
     * The product's length in minutes.
     */
    private final int minute;

    public ProductSlashMinute(int eventId, String name, String yourPrice, String fullPrice, int minute, String text, boolean selfPay) {
        this.name = name;
        this.yourPrice = yourPrice;
        this.fullPrice = fullPrice;
        this.minute = minute;
    }

    public String getName() {
        return name;
    }

    public String getYourPrice() {
        return yourPrice;
    }

    public String getFullPrice() {
        return fullPrice;
    }

    public int getMinute() {
        return minute;
    }
}
