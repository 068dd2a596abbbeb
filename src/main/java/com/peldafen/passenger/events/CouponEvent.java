/*
 * Pairs a discounted price, as a float, with the id of the coupon that produced it. Both values
 * are fixed at construction.
 */
package com.peldafen.passenger.events;

public class CouponEvent {
    private float discountedPrice;
    private String couponId;

    public CouponEvent(float discountedPrice, String couponId) {
        this.discountedPrice = discountedPrice;
        this.couponId = couponId;
    }

    public float getDiscountedPrice() {
        return discountedPrice;
    }

    public String getCouponId() {
        return couponId;
    }
}
