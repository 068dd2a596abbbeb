package com.peldafen.passenger.data.models;

/**
 * A validated coupon. The amount is in cents for "fixed" and in hundredths of a percent for
 * "percentage".
 */
public class Coupon extends Model {

    private String couponId;
    private String discountType;
    private String amount;

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
