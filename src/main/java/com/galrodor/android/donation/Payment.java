/*
 * Plain holder for one donation, filled through setters; only amount and description can be read
 * back. All fields start at their defaults (0, null, false) until set.
 */
package com.galrodor.android.donation;

/** A donation to be paid: amount, currency, description and whether the donator stays unlisted. */
public class Payment {
	private float amount;
	private String currencyCode;
	private String description;
	private boolean anonymous;

	public float getAmount() { return amount; }
	public void setAmount(float amount) { this.amount = amount; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
}
