// Stand-in for Google Play Billing: a product's details as the store answers them. One-time
// products carry a one-time offer; subscriptions one offer (token, no tags) with one pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, String formattedPrice) {
        // Any type other than "subs" gets a one-time offer here; Play Billing builds details from
        // the store listing, where a subscription can have several offers and phases.
        if ("subs".equals(productType)) {
            this.oneTime = null;
            this.subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(
                    "offer-token-" + productId,
                    new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)))));
        } else {
            this.oneTime = new OneTimePurchaseOfferDetails(formattedPrice);
            this.subscriptionOffers = null;
        }
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOffers; }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        /**
         * Always empty here, while Play Billing returns the tags that the offer was given in the
         * store listing.
         */
        public List<String> getOfferTags() { return Collections.emptyList(); }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
