// Stands in for Localytics' com.localytics.android.Customer (the Localytics SDK is not served by
// any registry), with only the members the app calls.
package com.localytics.android;

/** The identity of a customer who logged in. */
public class Customer {

    final String customerId;
    final String fullName;
    final String emailAddress;

    private Customer(Builder builder) {
        customerId = builder.customerId;
        fullName = builder.fullName;
        emailAddress = builder.emailAddress;
    }

    public static class Builder {

        private String customerId;
        private String fullName;
        private String emailAddress;

        public Builder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Customer build() {
            return new Customer(this);
        }
    }
}
