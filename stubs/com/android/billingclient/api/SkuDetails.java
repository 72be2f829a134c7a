// Stand-in for Google Play Billing's SkuDetails (a product that can never be bought here).
package com.android.billingclient.api;

public final class SkuDetails {
    SkuDetails() {
    }
}
