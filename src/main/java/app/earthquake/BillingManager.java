/*
 * Wraps a Google Play BillingClient around a single in-app product whose id is fixed by the first
 * getInstance call. Construction builds the client and starts a connection. A successful
 * connection queries existing purchases and passes each to consumePurchase, while the connection
 * callback's other method retries after two seconds. launchPurchaseFlow looks up the product and
 * opens the billing flow on the stored activity. The a(BillingResult, List<Purchase>) override
 * passes each purchase it gets to consumePurchase and reports the outcome to the PurchaseListener.
 */
package app.earthquake;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

public class BillingManager implements g2.j_2 {


    /**
     * Process-wide singleton; it keeps the activity and productId from its first creation for the
     * life of the process.
     */
    private static BillingManager instance = null;

    private BillingClient billingClient;

    private Activity activity;
    private String productId;

    /**
     * Null unless the constructing activity implements PurchaseListener or setListener is called;
     * a null listener makes the notify calls below throw inside their try block, so the event is
     * only printed.
     */
    private PurchaseListener listener;


    public interface PurchaseListener {

        void onPurchased();

        void onPurchaseError();

    }


    /**
     * The activity becomes the listener only when it implements PurchaseListener.
     */
    private BillingManager(Activity activity, String productId) {

        this.activity = activity;
        this.productId = productId;
        if (activity instanceof PurchaseListener) {
            this.listener = (PurchaseListener) activity;
        }

        try {
            // The client is handed this object, whose a(BillingResult, List<Purchase>) override is
            // defined below. If building throws, billingClient stays null and every later call
            // fails inside its own try/catch.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases(PendingPurchasesParams.newBuilder().b().a()).c(this).a();
            startConnection();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    private void queryPurchases() {
        try {
            billingClient.e(g2.k_2.b().b("inapp").a(), new g2.i_2() {
                @Override
                public void a(BillingResult billingResult, List<Purchase> list) {

                    // An empty list does nothing; every returned purchase goes to consumePurchase,
                    // whatever its state.
                    if (list.size() > 0) {


                        for (Purchase purchase : list) {
                            consumePurchase(purchase);
                        }

                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startConnection() {
        billingClient.f(new g2.b_2() {
            @Override
            public void a(BillingResult billingResult) {
                // Only an OK result triggers the purchase query; any other result neither queries
                // nor retries.
                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchases();
                }
            }

            // This second callback method starts the retry loop: scheduleReconnect calls
            // startConnection again, which registers this same pair of callbacks, so retries
            // continue each time it fires.
            @Override
            public void b() {
                try {
                    scheduleReconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Synchronized so two threads cannot build two clients. Once an instance exists, later
     * activity and productId arguments are ignored.
     */
    public static synchronized BillingManager getInstance(Activity activity, String productId) {
        if (instance == null) {
            instance = new BillingManager(activity, productId);
        }
        return instance;
    }


    /**
     * Posts to the main looper, so the retry runs on the UI thread 2000 ms later, whatever thread
     * this callback ran on.
     */
    private void scheduleReconnect() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000); // 2 second delay before retrying.
    }

    @Override
    public void a(BillingResult billingResult, List<Purchase> purchases) {

        try {

            // With OK and a non-null list, every purchase goes to consumePurchase before the
            // success check, so matching and non-matching items alike are handled.
            if (billingResult.c() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {


                for (Purchase purchase : purchases) {
                    consumePurchase(purchase);

                    // Each string in purchase.b() is tested as a substring, so productId "pro"
                    // matches an entry "remove_ads_pro". A purchase with two matching entries
                    // calls onPurchased twice.
                    for (String sku : purchase.b()) {
                        if (sku.contains(productId)) {
                            listener.onPurchased();
                        }
                    }


                }
            } else if (billingResult.c() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {


                // ITEM_ALREADY_OWNED with no list re-runs the same query as queryPurchases, then
                // passes each returned purchase to consumePurchase; neither branch notifies the
                // listener.
                if (purchases == null) {
                    g2.k_2 queryParams = g2.k_2.b()
                            .b("inapp") // BillingClient.ProductType.INAPP or SUBS
                            .a();
                    billingClient.e(queryParams, new g2.i_2() {
                        @Override
                        public void a(BillingResult queryResult, List<Purchase> list) {

                            if (list.size() > 0) {


                                for (Purchase purchase : list) {
                                    consumePurchase(purchase);
                                }


                            }


                        }
                    });
                } else {
                    // Already owned/purchased.
                    for (Purchase purchase : purchases) {
                        consumePurchase(purchase);

                    }
                }


            } else {
                // Every other response code, including a user cancel, is reported as an error.
                listener.onPurchaseError();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Builds params from purchase.c() and ignores the reply, so a failed call leaves no trace
     * beyond the billing library.
     */
    void consumePurchase(Purchase purchase) {
        try {
            g2.c_2 consumeParams =
                    g2.c_2.b()
                            .b(purchase.c())
                            .a();

            billingClient.a(consumeParams, new g2.d_2() {
                @Override
                public void a(BillingResult billingResult, String s) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void launchPurchaseFlow() {


        try {
            List<QueryProductDetailsParams.Product> productList = d0.f_2.a(
                    QueryProductDetailsParams.Product.newBuilder()
                            .b(productId)
                            .c("inapp")
                            .build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // The response code is not checked here; only the list in the result decides whether a
            // flow opens.
            billingClient.queryProductDetailsAsync(params, new g2.h_2() {
                @Override
                public void a(BillingResult billingResult, QueryProductDetailsResult result) {


                    try {

                        List<ProductDetails> tempProductDetails = result.a();

                        if (tempProductDetails != null && tempProductDetails.size() > 0) {


                            for (ProductDetails productDetails : tempProductDetails) {

                                // The first detail whose c() value contains productId is used; if
                                // none match, or the list is null or empty, nothing opens and the
                                // listener is not told.
                                if (productDetails.c().contains(productId)) {
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                            d0.f_2.a(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build()
                                            );

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();

                                    // Launch the billing flow
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                    // Stops after the first match, so at most one billing flow is
                                    // launched per call.
                                    break;
                                }
                            }


                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Replaces any earlier listener, including one taken from the activity at construction.
     */
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }
}
