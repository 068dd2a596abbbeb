/*
 * Describes one available payment method with its library, tag, label and transaction cost values.
 * The label shown to users comes from the app's string resources by tag, with the stored label as
 * fallback.
 */
package com.peldafen.passenger.data.models;

import android.content.Context;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.base.Application;

public class PaymentMethod extends Model {

    private String library;
    private String tag;
    private String label;

    private Long transactionCosts;
    private Long transactionPercentage;

    /**
     * Empty Constructor
     */
    public PaymentMethod() {
    }

    /**
     * @return The library
     */
    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    /**
     * @return The tag
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return The label
     */
    public String getLabel() {

        // Looks up a string resource named after the lowercased tag, e.g. tag "Invoice" reads the
        // resource "invoice". A null tag, or a missing resource (getIdentifier gives 0, which
        // getString rejects), ends in the catch and returns the stored label.
        try {
            Context context = Application.getSharedInstance().getApplicationContext();
            int resId = context.getResources().getIdentifier(tag.toLowerCase(), "string", context.getPackageName());
            return context.getString(resId);
        } catch (Exception ex) {
            return label;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Transient
    public Long getTransactionCosts() {
        return transactionCosts;
    }

    @Transient
    public void setTransactionCosts(Long transactionCosts) {
        this.transactionCosts = transactionCosts;
    }

    @Transient
    public Long getTransactionPercentage() {
        return transactionPercentage;
    }

    @Transient
    public void setTransactionPercentage(Long transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }
}
