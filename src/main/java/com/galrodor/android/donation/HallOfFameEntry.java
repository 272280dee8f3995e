/*
 * Holds one ranked hall-of-fame row: the rank is fixed by the constructor, while user, amount and
 * country start as null, 0 and null until their setters run.
 */
package com.galrodor.android.donation;

/** A row of the hall of fame: rank, donator, amount and country. */
public class HallOfFameEntry {
	private int rank;
	private String user;
	private float amount;
	private String country;

	public HallOfFameEntry(int rank) { this.rank = rank; }

	public int getRank() { return rank; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public float getAmount() { return amount; }
	public void setAmount(float amount) { this.amount = amount; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
}
