/* Stand-in for the billing client's record of a purchase; the billing service is not rebuilt here. */
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
