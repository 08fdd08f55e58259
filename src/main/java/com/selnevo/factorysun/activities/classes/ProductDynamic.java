package com.selnevo.factorysun.activities.classes;

/** A balance product as the product request lists it; the JSON strings are parsed to the types DisplayUrl reads */
public class ProductDynamic {

    private final int eventID;
    private final String big;
    private final String small;
    private final float price;
    private final float discount;

    public ProductDynamic(String eventID, String big, String small, String price, String discount) {
        this.eventID = Integer.parseInt(eventID);
        this.big = big;
        this.small = small;
        this.price = Float.parseFloat(price);
        this.discount = Float.parseFloat(discount);
    }

    public int getEventID() {
        return eventID;
    }

    public String getBig() {
        return big;
    }

    public String getSmall() {
        return small;
    }

    public float getPrice() {
        return price;
    }

    public float getDiscount() {
        return discount;
    }
}
