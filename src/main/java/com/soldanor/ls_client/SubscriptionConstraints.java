/*
 * Holds optional limits on a subscription, here only a maximum frequency, where null means no
 * limit. equals compares that value, treating null as a value of its own, and toString prints
 * "FREQ = x" or "NO CONSTRAINTS".
 */
package com.soldanor.ls_client;

public class SubscriptionConstraints implements Cloneable {

    public Double maxFrequency = null;

    public String toString() {
        String toret = null;
        if(maxFrequency !=  null) {
            toret = "FREQ = " + maxFrequency;
        }
        if(toret != null) {
            return toret;
        } else {
            return "NO CONSTRAINTS";
        }
    }

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(obj == null) return false;

		SubscriptionConstraints sr = (SubscriptionConstraints)obj;

		if(!equals(sr.maxFrequency, maxFrequency)) return false;

		return true;
	}

	/**
	 * Two nulls count as equal and one null as different; otherwise Double.equals decides.
	 */
	private boolean equals(Object a, Object b) {
		if(a == null && b == null) {
			return true;
		} else if(a != null && b != null) {
			return a.equals(b);
		} else {
			return false;
		}
	}

}
