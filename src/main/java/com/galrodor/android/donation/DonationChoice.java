/*
 * Holds a currency and a list of donation amounts, one of which can be selected by index, and
 * carries them between Android components as a Parcelable. The default constructor uses the
 * default locale's currency and five preset amounts. The other constructors take a currency code
 * and either float or int amounts. Parcelling writes the amounts and then the currency code, and
 * reads them back in that order. The selected index is not written, so a recreated instance starts
 * at index 0.
 */
package com.galrodor.android.donation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Currency;
import java.util.Locale;

public class DonationChoice implements Parcelable {

	public static final String CLASSTAG = DonationChoice.class.getSimpleName();
	
	private static final float[] DEFAULT_AMOUNTS = { .5f, 1.f, 2.f, 5.f, 10.f };

	private Currency currency;
	
	private float[] amounts;

	private int selected;
	
	public DonationChoice() {
		this.currency = Currency.getInstance(Locale.getDefault());
		this.amounts = DEFAULT_AMOUNTS;
	}

	public DonationChoice(String currencyCode, float[] amounts) {
		this.currency = Currency.getInstance(currencyCode);
		setAmounts(amounts);
	}

	public DonationChoice(String currencyCode, int[] amounts) {
		this.currency = Currency.getInstance(currencyCode);
		setAmounts(amounts);
	}
	
	public int getSize() {
		return amounts.length;
	}
	
	/**
	 * Keeps the caller's array itself as the amounts, while the int[] overload below builds a new
	 * array.
	 */
	public void setAmounts(float[] amounts) {
		this.amounts = amounts;
	}
	
	public void setAmounts(int[] amounts) {
		// Widens each int to a float in a fresh array, e.g. {1, 5} becomes {1.0f, 5.0f}.
		this.amounts = new float[amounts.length];
		
		for(int idx = 0 ; idx < amounts.length ; idx++) {
			this.amounts[idx] = amounts[idx];
		}
	}
	
	public String getCurrencyCode() {
		return this.currency.getCurrencyCode();
	}
	
	public String getDisplay(int idx) {
		StringBuilder sb = new StringBuilder();
		
		// String.format uses the default locale, so the decimal separator can vary; amount 0.5
		// gives "0.50 " followed by the currency symbol.
		sb.append(String.format("%.2f ", this.amounts[idx]));
		
		if(this.currency != null) {
			sb.append(this.currency.getSymbol());
		}
		
		return sb.toString();
	}
	
	public float getAmount() {
		return this.amounts[selected];
	}
	public float getAmount(int index) {
		return this.amounts[index];
	}
	
	public void setSelected(int idx) {
		// Any out-of-range index, including a negative one, falls back to 0, so getAmount() reads
		// position 0 in that case.
		if(idx < this.amounts.length && idx >= 0) {
			selected = idx;
		} else {
			selected = 0;
		}
	}

	private DonationChoice(Parcel in) {
		readFromParcel(in);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloatArray(this.amounts);
		out.writeString(this.currency.getCurrencyCode());
	}
	
	public void readFromParcel(Parcel in) {
		// The reads must follow the order used in writeToParcel: the float array first, then the
		// currency code.
		this.amounts = in.createFloatArray();
		this.currency = Currency.getInstance(in.readString());
	}
	
    public static final Parcelable.Creator<DonationChoice> CREATOR = new Parcelable.Creator<DonationChoice>() {
    	public DonationChoice createFromParcel(Parcel in) {
            return new DonationChoice(in);
        }

        public DonationChoice[] newArray(int size) {
            return new DonationChoice[size];
        }
    };
}
