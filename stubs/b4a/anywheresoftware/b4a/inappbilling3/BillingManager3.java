/*
 * Stand-in for the in-app billing service (a plain stand-in, not the store): billing is supported, nothing is
 * paid, and a payment request ends unpaid. Only a test's own call to makeOwnedForTest makes a product owned.
 * Each answer is raised as an event on the main thread, as the store would answer.
 */
package anywheresoftware.b4a.inappbilling3;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

import java.util.LinkedHashMap;

public class BillingManager3 {
    private static final LinkedHashMap<String, Prchase> owned = new LinkedHashMap<String, Prchase>();
    private String event;

    /** For tests only: the store answers that the product was paid. */
    public static void makeOwnedForTest(String productId) {
        owned.put(productId, new Prchase(productId));
    }

    public void Initialize(BA ba, String eventName, String publicKey) {
        event = eventName.toLowerCase(BA.cul);
        ba.raiseEventFromDifferentThread(event + "_billingsupported", true, "billing stand-in");
    }

    public void setDebugLogging(boolean value) {
    }

    public boolean getSubscriptionsSupported() {
        return false;
    }

    public void GetOwnedProducts(BA ba) {
        ba.raiseEventFromDifferentThread(event + "_ownedproducts", true, new Map(owned));
    }

    public void RequestPayment(BA ba, String productId, String productType, String developerPayload) {
        Prchase p = owned.containsKey(productId) ? owned.get(productId) : new Prchase(productId);
        ba.raiseEventFromDifferentThread(event + "_purchasecompleted", owned.containsKey(productId), p);
    }

    public void ConsumeProduct(BA ba, Prchase product) {
        boolean success = owned.remove(product.productId) != null;
        ba.raiseEventFromDifferentThread(event + "_productconsumed", success, product);
    }

    public static class Prchase {
        private final String productId;

        Prchase(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }

        /** 0 is purchased. */
        public int getPurchaseState() {
            return 0;
        }
    }
}
