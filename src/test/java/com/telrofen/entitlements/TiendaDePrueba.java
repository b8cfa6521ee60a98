// Test-only Play Billing client: the test's own store, answering product details (prices) and the
// purchases the test hands it. Only tests install it in Entitlements; the app keeps the real library.
package com.telrofen.entitlements;

import android.app.Activity;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every async query calls its listener on the caller's thread before returning, so code under test
 * gets its answers synchronously.
 */
class TiendaDePrueba extends BillingClient {
    /**
     * Shared by every answer: a result carrying only the OK response code.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    /**
     * Package-visible and returned as is by queryPurchasesAsync, so a test can add purchases after
     * installing the store.
     */
    final List<Purchase> compras = new ArrayList<>();

    /** Installs the store in a new Entitlements, as if billing had connected. */
    static TiendaDePrueba instalar(Purchase... compras) {
        // Clears the static entitlements field first, so state held from an earlier test is not
        // reused.
        ReflectionHelpers.setStaticField(Entitlements.class, "entitlements", null);
        com.telrofen.Configuracion.cargarConfiguracion(org.robolectric.RuntimeEnvironment.getApplication());
        TiendaDePrueba tienda = new TiendaDePrueba();
        tienda.compras.addAll(java.util.Arrays.asList(compras));
        // The private billingClient is swapped in by reflection, then the setup callback is
        // invoked directly with OK, without going through startConnection.
        ReflectionHelpers.setField(Entitlements.getEntitlements(), "billingClient", tienda);
        Entitlements.getEntitlements().onBillingSetupFinished(OK);
        return tienda;
    }

    /**
     * Builds a purchased, already acknowledged Purchase with an empty signature; for example
     * compra("edicion_5002", 1) gives token "t-edicion_5002" and purchaseTime 1.
     */
    static Purchase compra(String sku, long hora) {
        try {
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":1,\"purchaseTime\":" + hora
                    + ",\"purchaseToken\":\"t-" + sku + "\",\"acknowledged\":true}", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each requested sku gets a price: any sku containing "anual" costs "$30.00" and every other
     * one costs "$3.00". The sku type is copied back from the request.
     */
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> lista = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                lista.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType()
                        + "\",\"price\":\"$" + (sku.contains("anual") ? 30 : 3) + ".00\"}"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // One callback with the whole list, even when the request named no skus.
        l.onSkuDetailsResponse(OK, lista);
    }
    /**
     * The type is ignored, so every installed purchase comes back for every type queried.
     */
    @Override public void queryPurchasesAsync(String tipo, PurchasesResponseListener l) { l.onQueryPurchasesResponse(OK, compras); }
    /**
     * Reports OK but never delivers a purchase update, so no purchase completes through this flow.
     */
    @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return OK; }
    /**
     * Every acknowledgement succeeds at once.
     */
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(OK); }
    @Override public boolean isReady() { return true; }
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public BillingResult isFeatureSupported(String f) { return OK; }
    @Override public Purchase.PurchasesResult queryPurchases(String tipo) { return null; }
    /**
     * These four do nothing and never call their listeners.
     */
    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
    @Override public void endConnection() { }
    @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
    @Override public void queryPurchaseHistoryAsync(String tipo, PurchaseHistoryResponseListener l) { }
    /**
     * Connecting succeeds immediately and reports setup finished to the listener.
     */
    @Override public void startConnection(com.android.billingclient.api.BillingClientStateListener l) { l.onBillingSetupFinished(OK); }
}
