/*
 * Holds one product as the server sends it: price and discount are fixed, while quantity and the
 * cart flag can change. getPriceAfterDiscount derives the unit price that the cart and the grid
 * show, and getURL turns the photo into a Glide request through Utility. Being Serializable lets a
 * Product go into a Bundle or an Intent extra.
 */
package fun.dalvelor.home;

import android.content.Context;

import com.bumptech.glide.load.model.GlideUrl;

import fun.dalvelor.core.Utility;

import java.io.Serializable;

public class Product implements Serializable {

    private final String token;
    private final String name;
    private final String photo;
    private final double price;
    private final String discountType;
    private final double discount;
    private long quantity;
    private boolean inCart;

    /**
     * This constructor always starts inCart as false; the eight-argument constructor sets it
     * explicitly.
     */
    public Product(String token, String name, String photo, String discountType, double price, double discount, long quantity) {
        this.token = token;
        this.name = name;
        this.photo = photo;
        this.discountType = discountType;
        this.price = price;
        this.discount = discount;
        this.quantity = quantity;
        this.inCart = false;
    }

    public Product(String token, String name, String photo, String discountType, double price, double discount, long quantity, boolean inCart) {
        this.token = token;
        this.name = name;
        this.photo = photo;
        this.discountType = discountType;
        this.price = price;
        this.discount = discount;
        this.quantity = quantity;
        this.inCart = inCart;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public long getQuantity() {
        return quantity;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public double getPrice() {
        return price;
    }

    public double getPriceAfterDiscount() {
        // "AMOUNT" subtracts the discount directly, and any other type treats it as a percent. For
        // a price of 200, an AMOUNT discount of 10 gives 190 and a 10 percent discount gives 180.
        // discountType must not be null, since equals is called on it.
        return price - (discountType.equals("AMOUNT") ? discount : price * discount/100);
    }

    public String getDiscountType() {
        return discountType;
    }

    public double getDiscount() {
        return discount;
    }

    public GlideUrl getURL(Context context) {
        return Utility.getGlideURL(photo, context);
    }

    public boolean isInCart() {
        return inCart;
    }

    public void setInCart(boolean inCart) {
        this.inCart = inCart;
    }
}
