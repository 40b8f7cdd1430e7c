package com.garbevia.bestring.interfaces;

/**
 * Callback for applying a coupon code and its value to the current order.
 */
public interface AddCouponListener {
    /**
     *  Adds coupon to order
     *
     * @param couponCode
     * @param couponValue
     */
    public void addCoupon(String couponCode, double couponValue);
}
