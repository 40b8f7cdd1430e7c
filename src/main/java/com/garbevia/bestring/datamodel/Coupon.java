package com.garbevia.bestring.datamodel;

/**
 * A fixed-amount discount: a label and the dollars taken off the total.
 */
public class Coupon {
	private String name = null;
	/**
	 * No range is checked here. ApplyCouponDialog keeps the entered amount above zero and within
	 * the tab total.
	 */
	private double amount = 0;

	public Coupon() {
	}

	public Coupon(String name, double amount) {
		this.name = name;
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
