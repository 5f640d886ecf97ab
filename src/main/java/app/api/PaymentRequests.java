package app.api;

import android.app.Activity;

import app.cache.AppCache;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.SourceParams;

import com.adyen.clientencryption.EncryptorException;
import com.adyen.clientencryption.Card;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.datamodel.model.HistoryCard;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.payment.Order;
import com.velnevio.ringmd.datamodel.model.payment.PaymentMethods;
import com.velnevio.ringmd.datamodel.model.user.BankAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for all the requests for payments. This includes getting a list of all the supported payment methods,
 * managing saved cards and bank accounts and paying orders.
 *
 * Every method returns the result of the request using the specified callback.
 */
public class PaymentRequests extends RequestManager {

    /**
     * Sends a request to {@link ApiEndpoints#recurringDetailsUrl()} URL to add a card as payment method. The data requested are
     * sent using the {@link ApiClient#request(String, String) request} method and the result is passed to the callback.
     *
     * @param card The Adyen card to be encrypted and then added as payment method.
     * @param callback The callback which will be called when the request is done.
     *
     * @see #encryptCardData(Card)
     * @see #addStripeCard(com.stripe.android.model.Card, RequestCallback)
     */
    public static void addAdyenCard(Card card, RequestCallback<String> callback) {
        // In this method every path sets a result on the callback before posting it to
        // mainHandler, and posts it exactly once.
        requestExecutor.execute(() -> {
            String encryptedCardData;
            try {
                encryptedCardData = encryptCardData(card);
            } catch (EncryptorException e) {
                // On an encryption failure the task returns before any network call, but the
                // callback is still posted. The message is the exception message, a newline and
                // the cause; with no cause it reads like "text\nnull".
                callback.setRequestResult(false, null, e.getMessage() + "\n" + e.getCause(), true);
                mainHandler.post(callback);
                return;
            }

            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

            JsonObject card_params = new JsonObject();
            card_params.addProperty("adyen-encrypted-data", encryptedCardData);
            jsonRequestData.add("card", card_params);

            Result result = ApiClient.request(ApiEndpoints.recurringDetailsUrl(), "POST", jsonRequestData.toString());
            if (result.success) {
                String successMessage = "";
                try {
                    // A success body that is not JSON or has no "message" still counts as success.
                    // The callback then gets an empty string.
                    successMessage = new JSONObject(result.content).getString("message");
                } catch (JSONException ignored) {}

                callback.setRequestResult(true, successMessage, null, true);
            } else {
                // A failed request passes the raw response content on as the error message,
                // whatever its format.
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Sends a requests to {@link ApiEndpoints#listPaymentMethodsUrl()} URL to get a list of all the supported payment methods.
     * The result is passed to the callback.
     *
     * @param callback The callback which will be called when the request is done.
     */
    public static void getPaymentMethods(final RequestCallback<PaymentMethods> callback) {
        requestExecutor.execute(() -> {
            Result result = ApiClient.request(ApiEndpoints.listPaymentMethodsUrl(), "GET");
            if (result.success) {
                try {
                    // An empty or "null" body is not a parse error here. Gson returns null, and it
                    // is passed on as a successful result with null data.
                    callback.setRequestResult(true, gson.fromJson(result.content, PaymentMethods.class), null, true);
                } catch (JsonParseException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }

            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Sends a requests to {@link ApiEndpoints#recurringDetailsUrl()} URL to add a Stripe card as payment method. The data requested are
     * sent using the {@link ApiClient#request(String, String) request} method and the
     * result is passed to the callback.
     *
     * @param card The Stripe card which will save as payment method. The card object will be converted
     *             to a Stripe payment source whose id is sent to the server.
     * @param callback The callback which will be called when the request is done.
     */
    public static void addStripeCard(com.stripe.android.model.Card card, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            try {
                SourceParams stripeCardParam = SourceParams.createCardParams(card);
                String publicKey = RingApplication.getApiInformation().stripe_publishable_key;
                com.stripe.android.model.Source stripePaymentSource = new com.stripe.android.Stripe(appContext, publicKey).createSourceSynchronous(stripeCardParam);

                JsonObject jsonRequestData = new JsonObject();
                jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

                // The server is given only the id of the payment source created above, with
                // "stripe" as the method code.
                JsonObject card_param = new JsonObject();
                card_param.addProperty("method_code", "stripe");
                card_param.addProperty("payment_source_id", stripePaymentSource.getId());
                jsonRequestData.add("card", card_param);

                Result result = ApiClient.request(ApiEndpoints.recurringDetailsUrl(), "POST", jsonRequestData.toString());
                if (result.success) {
                    String successMessage = "";
                    try {
                        successMessage = new JSONObject(result.content).getString("message");
                    } catch (JSONException ignored) {}

                    callback.setRequestResult(true, successMessage, null, true);
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);

            } catch (Exception e) {
                // Any exception from building the card params, reading the publishable key or the
                // request ends up here. The callback is then posted with a failure result, so the
                // task never ends without posting it.
                callback.setRequestResult(false, null, e.getMessage() + "\n" + e.getCause(), true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends a request to {@link ApiEndpoints#recurringDetailsUrl} URL to delete the card which its id is given.
     * The result is passed to the callback.
     *
     * @param recurring_detail_id The id of the card which is supposed to be deleted.
     * @param callback The callback which will be called when the request is done.
     */
    public static void deleteCard(long recurring_detail_id, RequestCallback<String> callback) {

        requestExecutor.execute(() -> {
            // The card id travels in the URL, so the DELETE request has no body.
            Result result = ApiClient.request(ApiEndpoints.recurringDetailUrl(recurring_detail_id), "DELETE", null);
            if (result.success) {
                String successMessage = "";
                try {
                    successMessage = new JSONObject(result.content).getString("message");
                } catch (JSONException ignored) {}

                callback.setRequestResult(true, successMessage, null, true);
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Sends a request to {@link ApiEndpoints#patientPaymentsUrl()} URL to confirm the payment via Adyen.
     * The data requested are sent using {@link #postPayment(String, RequestCallback)} method and the
     * result is passed to the callback.
     *
     * @param order_id The id of the order that it is paid.
     * @param order_type The type of the order that it is paid.
     * @param card The Adyen card which is used.
     * @param callback The callback which will be called when the request is done.
     */
    public static void payWithAdyen(long order_id, String order_type, Card card, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            String encryptedCardData;
            try {
                encryptedCardData = encryptCardData(card);
            } catch (EncryptorException e) {
                callback.setRequestResult(false, null, e.getMessage() + "\n" + e.getCause(), true);
                mainHandler.post(callback);
                return;
            }

            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

            JsonObject payment_params = new JsonObject();
            payment_params.addProperty("item_id", order_id);
            payment_params.addProperty("item_type", order_type);
            payment_params.addProperty("adyen-encrypted-data", encryptedCardData);
            jsonRequestData.add("payment", payment_params);

            // Nothing may follow this call, because postPayment has already set the result and
            // posted the callback.
            postPayment(jsonRequestData.toString(), callback);
        });
    }

    /**
     * Sends a requests to {@link ApiEndpoints#patientPaymentsUrl()} URL to confirm the payment via Stripe.
     * The data requested are sent using the
     * {@link ApiClient#request(String, String) request} method and the result is passed to the callback.
     *
     * @param activity The activity used when the payment needs further authentication.
     * @param order_id The id of the order that it is paid.
     * @param order_type The type of the order that it is paid.
     * @param card The Stripe card which will be used. The card object will be converted
     *             to a Stripe payment source whose id is sent to the server.
     * @param callback The callback which will be called when the request is done.
     */
    public static void payWithStripe(Activity activity, long order_id, String order_type, com.stripe.android.model.Card card, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            try {
                SourceParams stripeCardParam = SourceParams.createCardParams(card);
                String publicKey = RingApplication.getApiInformation().stripe_publishable_key;
                // The instance is kept in a variable because the authentication step below reuses
                // it with the same publishable key.
                com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(appContext, publicKey);
                com.stripe.android.model.Source stripePaymentSource = stripe.createSourceSynchronous(stripeCardParam);


                JsonObject jsonRequestData = new JsonObject();
                jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

                // The same id, type and payment source fields as when adding a card, nested under
                // "payment" instead of "card".
                JsonObject payment_params = new JsonObject();
                payment_params.addProperty("item_id", order_id);
                payment_params.addProperty("item_type", order_type);
                payment_params.addProperty("method_code", "stripe");
                payment_params.addProperty("payment_source_id", stripePaymentSource.getId());
                jsonRequestData.add("payment", payment_params);

                Result paymentResult = ApiClient.request(ApiEndpoints.patientPaymentsUrl(), "POST", jsonRequestData.toString());
                if (paymentResult.success) {
                    try {
                        JSONObject content = new JSONObject(paymentResult.content);
                        if (content.getBoolean("success")) {
                            if (content.has("next_action")) {
                                JSONObject nextAction = content.getJSONObject("next_action");
                                if (nextAction.has("client_secret")) {
                                    // The payment needs further authentication, which Stripe handles in the given activity.
                                    String clientSecret = nextAction.optString("client_secret");
                                    // The first argument here is derived from the card passed in.
                                    // payWithSavedCard takes it from the server's next_action
                                    // instead.
                                    ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard()), clientSecret, "example://stripe-post-authentication-return-url");
                                    stripe.confirmPayment(activity, confirmParams);
                                    // The authentication outcome is delivered to the activity, so no result is posted here.
                                    return;
                                } else {
                                    callback.setRequestResult(true, null, null, true);
                                }
                            } else {
                                callback.setRequestResult(true, null, null, true);
                            }
                        } else {
                            callback.setRequestResult(false, null, content.getString("message"), true);
                        }
                    } catch (JSONException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, paymentResult.content, true);
                }
                mainHandler.post(callback);

            } catch (Exception e) {
                callback.setRequestResult(false, null, e.getMessage() + "\n" + e.getCause(), true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Sends a request to {@link ApiEndpoints#patientPaymentsUrl} URL to confirm the payment.
     * The result is passed to the callback.
     *
     * @param json_params The parameters of the payment which will be sent to the server.
     * @param callback The callback which will be called when the request is done.
     */
    private static void postPayment(String json_params, RequestCallback<String> callback) {
        Result result = ApiClient.request(ApiEndpoints.patientPaymentsUrl(), "POST", json_params);
        if (result.success) {
            try {
                JSONObject content = new JSONObject(result.content);
                // getBoolean throws when "success" is missing or cannot be read as a boolean. That
                // case is reported as the parsing error below, not as a failed payment.
                if (content.getBoolean("success")) {
                        callback.setRequestResult(true, null, null, true);
                } else {
                    // A failed payment whose body has no "message" also ends in the parsing error,
                    // because getString throws.
                    callback.setRequestResult(false, null, content.getString("message"), true);
                }
            } catch (JSONException e) {
                callback.setRequestResult(false, null, parsingErrorMsg, true);
            }

        } else {
            callback.setRequestResult(false, null, result.content, true);
        }
        mainHandler.post(callback);
    }

    /**
     * Encrypts the card data using Adyen.
     *
     * @param card The card which will be encrypted using Adyen.
     * @return The encrypted data as string.
     */
    private static String encryptCardData(Card card) throws EncryptorException {
        String publicKey = "10001|YOUR_ADYEN_CSE_PUBLIC_KEY";
        com.adyen.clientencryption.Encrypter encryptor = new com.adyen.clientencryption.Encrypter(publicKey);
        // Whatever card.toString() returns is the plaintext that gets encrypted, so any change to
        // that output changes what the server receives.
        return encryptor.encrypt(card.toString());
    }

    /**
     * Pays an order with a saved card, identified by its recurring detail reference. When the
     * response holds next_action.client_secret, Stripe handles further authentication in the given
     * activity. Otherwise the callback gets a success with no data, or the server message on
     * failure.
     */
    public static void payWithSavedCard(Activity activity, long order_id, String order_type, HistoryCard card, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {

            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

            JsonObject payment_params = new JsonObject();
            payment_params.addProperty("item_id", order_id);
            payment_params.addProperty("item_type", order_type);
            payment_params.addProperty("recurring_detail_reference", card.getRecurringDetailReference());
            jsonRequestData.add("payment", payment_params);

            Result paymentResult = ApiClient.request(ApiEndpoints.patientPaymentsUrl(), "POST", jsonRequestData.toString());
            if (paymentResult.success) {
                try {
                    JSONObject content = new JSONObject(paymentResult.content);
                    if (content.getBoolean("success")) {
                        if (content.has("next_action")) {
                            JSONObject nextAction = content.getJSONObject("next_action");
                            if (nextAction.has("client_secret")) {
                                // The payment needs further authentication, which Stripe handles in the given activity.
                                String clientSecret = nextAction.optString("client_secret");
                                // For a saved card, the payment method used for authentication
                                // comes from the server's next_action, not from the card.
                                // optString gives an empty string when it is absent.
                                String paymentMethod = nextAction.optString("payment_method");
                                ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethod, clientSecret, "example://stripe-post-authentication-return-url");
                                com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(appContext, RingApplication.getApiInformation().stripe_publishable_key);
                                stripe.confirmPayment(activity, confirmParams);
                                // The authentication outcome is delivered to the activity, so no result is posted here.
                                return;
                            } else {
                                callback.setRequestResult(true, null, null, true);
                            }
                        } else {
                            callback.setRequestResult(true, null, null, true);
                        }
                    } else {
                        callback.setRequestResult(false, null, content.getString("message"), true);
                    }
                } catch (JSONException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, paymentResult.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Fetches the saved cards from the v4 recurring details URL. This differs from the URL used to
     * add or delete a card. On success the list is never null.
     */
    public static void getSavedCards(RequestCallback<List<HistoryCard>> recurringDetails) {
        requestExecutor.execute(() -> {
            Result result = ApiClient.request(ApiEndpoints.recurringDetailsV4Url(), "GET");
            if (result.success) {
                try {
                    List<HistoryCard> cards = gson.fromJson(result.content, new TypeToken<ArrayList<HistoryCard>>(){}.getType());
                    // Gson gives null for an empty or literal "null" body. That null is replaced
                    // with an empty list, so a successful result here never carries null.
                    recurringDetails.setRequestResult(true, cards == null ? new ArrayList<>(): cards, null, true);
                } catch (JsonParseException e) {
                    recurringDetails.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                recurringDetails.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(recurringDetails);
        });
    }

    /**
     * Adds a bank account for the current user. Success needs both a successful request and
     * "success": true in the body; the callback then gets true.
     */
    public static void addBankAccount(BankAccount bankAccount, RequestCallback<Boolean> callback) {
        requestExecutor.execute(() -> {
            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());
            // The account is serialised with Gson and parsed back into a JSON tree so it nests as
            // an object under "bank_account". Adding the string from toJson directly would send it
            // as one quoted string value instead.
            jsonRequestData.add("bank_account", (new JsonParser()).parse(gson.toJson(bankAccount)));
            Result result = ApiClient.request(ApiEndpoints.bankAccountsUrl(), "POST", jsonRequestData.toString());
            if (result.success) {
                try {
                    JSONObject content = new JSONObject(result.content);
                    if (content.getBoolean("success")) {
                        callback.setRequestResult(true, true, null, true);
                    } else {
                        callback.setRequestResult(false, null, content.getString("message"), true);
                    }
                } catch (JSONException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Asks the server for an external payment page for the order, using the given method code. On
     * success the callback gets the URL taken from "external_url".
     */
    public static void getExternalPaymentUrl(long order_id, String order_type, String method_code, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

            JsonObject payment_params = new JsonObject();
            payment_params.addProperty("item_id", order_id);
            payment_params.addProperty("item_type", order_type);
            payment_params.addProperty("method_code", method_code);
            jsonRequestData.add("payment", payment_params);

            Result result = ApiClient.request(ApiEndpoints.payWithExternalSiteUrl(), "POST", jsonRequestData.toString());
            if (result.success) {
                try {
                    JSONObject content = new JSONObject(result.content);
                    // A successful response without "external_url" is reported as a parsing error,
                    // so a success result always carries a URL string.
                    if (content.has("external_url")) {
                        callback.setRequestResult(true, content.getString("external_url"), null, true);
                    } else {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } catch (JSONException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Fetches the bank account of the current user. An empty body gives a successful result with
     * null data.
     */
    public static void getBankAccount(RequestCallback<BankAccount> callback) {
        requestExecutor.execute(() -> {
            Result result = ApiClient.request(ApiEndpoints.bankAccountsWithTokenUrl(), "GET");
            if (result.success) {
                try {
                    callback.setRequestResult(true, gson.fromJson(result.content, BankAccount.class), null, true);
                } catch (JsonParseException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Applies a voucher code to an order with a PUT to that order's voucher URL. The order id
     * travels in the URL, not in the body. On success the callback gets the updated order parsed
     * from the response.
     */
    public static void applyVoucher(long order_id, String voucherCode, RequestCallback<Order> callback) {
        requestExecutor.execute(() -> {
            JsonObject jsonRequestData = new JsonObject();
            jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());
            jsonRequestData.addProperty("voucher_code", voucherCode);

            Result result = ApiClient.request(ApiEndpoints.applyVoucherUrl(order_id), "PUT", jsonRequestData.toString());
            if (result.success) {
                try {
                    callback.setRequestResult(true, gson.fromJson(result.content, Order.class), null, true);
                } catch (JsonParseException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Asks the server to check a Stripe payment by its reference. The callback reports success
     * only when the body holds "success": true.
     */
    public static void confirmStripePayment(String reference, RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            try {
                JsonObject jsonRequestData = new JsonObject();
                jsonRequestData.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

                JsonObject payment_params = new JsonObject();
                payment_params.addProperty("reference", reference);
                payment_params.addProperty("method_code", "stripe");
                jsonRequestData.add("payment", payment_params);

                Result paymentResult = ApiClient.request(ApiEndpoints.checkPaymentUrl(), "POST", jsonRequestData.toString());
                if (paymentResult.success) {
                    try {
                        JSONObject content = new JSONObject(paymentResult.content);
                        if (content.getBoolean("success")) {
                            callback.setRequestResult(true, null, null, true);
                        } else {
                            callback.setRequestResult(false, null, content.getString("message"), true);
                        }
                    } catch (JSONException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, paymentResult.content, true);
                }
                mainHandler.post(callback);
            } catch (Exception e) {
                callback.setRequestResult(false, null, e.getMessage() + "\n" + e.getCause(), true);
                mainHandler.post(callback);
            }
        });
    }
}
