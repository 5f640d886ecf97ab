/*
 * Turns an incoming deep link URI into an Intent for the matching screen. It decides from the
 * link's host, path prefix, path segments and query parameters, plus the current session read from
 * SessionManager. Links on the dedicated deep-link host carry an account email and token, and may
 * start a server-side link request or a sign-out of a different account before their screen can
 * open. All other links are routed by path prefix, and most of them only when someone is signed
 * in. The caller gets null when nothing matches, and must also handle a component-less intent
 * flagged X_IS_HOLD_ON while a sign-out is in flight.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.api.RequestCallback;
import app.api.UserRequests;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.SettingsActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.ConversationsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.doctorslist.GeneralSearchActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.util.List;

/**
 * Holds no state of its own; all routing lives in one static method, which reads the session again
 * on every call.
 */
public class DeepLinkRouter {

    /**
     * Builds the intent that opens the screen for the given deep link, or returns null when the link
     * cannot be handled.
     */
    public static Intent resolveDeepLink(Activity activity, Uri deepLink, boolean ignoreLoggedEmail) {
        // Stays null unless a branch below recognises the link, so every unmatched or malformed
        // case falls through to the single return at the end.
        Intent intent = null;
        final SessionManager sessionManager = SessionManager.getInstance(activity);
        // Login state is read once at the start. Most path branches require it, but /search,
        // /doctor_profiles and the two password reset paths are routed for signed-out users too.
        final boolean isLogged = sessionManager.isLoggedIn();

        String host = deepLink.getHost();
        String path = deepLink.getPath();

        // The host check comes first and takes priority. A link on the deep-link host is handled
        // only for /messages or /packages, and any other path on that host returns null instead of
        // reaching the path branches below.
        if (isDeepLinkHost(host)) {
            if (path.startsWith("/messages") || path.startsWith("/packages")) {
                long conversationId = -1;
                try {
                    // A missing or non-numeric provider_id makes Long.valueOf throw. The exception
                    // is swallowed and the value stays -1, which the check below rejects. Although
                    // named for a conversation, this id is used as a provider's user id for
                    // /packages.
                    conversationId = Long.valueOf(deepLink.getQueryParameter("provider_id"));
                } catch (Exception e) {
                }
                String email = deepLink.getQueryParameter("email");
                String fullName = deepLink.getQueryParameter("full_name");;
                String token = deepLink.getQueryParameter("token");

                // A non-negative id, an email and a token are all required; a partial link shows
                // an error toast and yields null.
                if (conversationId >= 0 && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(token)) {
                    Bundle deepLinkMetaData = new Bundle();
                    deepLinkMetaData.putLong("X_USER_ID", conversationId);
                    deepLinkMetaData.putString("X_EMAIL", email);
                    deepLinkMetaData.putString("X_FULL_NAME", fullName);
                    deepLinkMetaData.putString("X_TOKEN", token);

                    // A replayable copy of the link, carrying the original URI and the parsed
                    // metadata as extras. It is used both for signed-out routing and for the
                    // sign-out path.
                    final Intent deepLinkIntent = new Intent();
                    deepLinkIntent.setAction(Intent.ACTION_VIEW);
                    deepLinkIntent.setData(deepLink);
                    deepLinkIntent.putExtras(deepLinkMetaData);

                    if (!isLogged) {
                        // A signed-out user is sent to role selection with the copy, so the link's
                        // data and the X_ metadata extras reach that screen.
                        intent = new Intent(deepLinkIntent);
                        intent.setClass(activity, SelectRoleActivity.class);
                    } else {
                        final User user = sessionManager.getUser();

                        // With ignoreLoggedEmail set, the signed-in account is accepted whatever
                        // email the link names. Otherwise the email must match exactly, case
                        // included, through String.equals.
                        if (ignoreLoggedEmail || user.getEmail().equals(email)) {
                            if (!user.isGTCUser()) {
                                // Called only for accounts where isGTCUser is false, passing the
                                // link's token. Its result is not awaited before the intent is
                                // built.
                                UserRequests.linkGlobetrekker(token);
                            }

                            // The outer check admitted only paths starting with one of these two
                            // prefixes, so exactly one branch applies. For example,
                            // /messages?provider_id=12 with an email and token opens conversation
                            // 12, while /packages with the same query opens provider 12's profile
                            // with packages shown.
                            if (path.contains("/messages")) {
                                intent = new Intent(activity, ConversationDetailActivity.class);
                                intent.putExtra("X_CONVERSATION_ID", conversationId);
                            } else if (path.contains("/packages")) {
                                intent = new Intent(activity, ProviderProfileActivity.class);
                                intent.putExtra("X_USER_ID", conversationId);
                                intent.putExtra("X_SHOW_PACKAGES", true);
                            }
                        } else {
                            // Another account is signed in: sign it out, then replay the deep link
                            UserRequests.logoutUser(new RequestCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean response, boolean isRequestFinish) {
                                    proceed();
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    proceed();
                                }

                                // Both callbacks lead here, so the local sign-out happens whether
                                // or not the server logout succeeds. Passing the replay intent
                                // lets the link be processed again once the other account is gone.
                                void proceed() {
                                    sessionManager.signOut(activity, deepLinkIntent);
                                }
                            });

                            // Returned at once while logout is still running. It has no target
                            // component, so the caller must recognise X_IS_HOLD_ON and wait rather
                            // than start it.
                            intent = new Intent();
                            intent.putExtra("X_IS_HOLD_ON", true);
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.error_invalid_url, Toast.LENGTH_LONG).show();
                }
            }
        } else if (path.startsWith("/instant_call") && isLogged) {
            // Only patients are routed to an instant call, and the reason parameter, possibly
            // null, becomes the content extra. Other roles get null.
            if (Patient.isPatient(sessionManager.getUser())) {
                intent = new Intent(activity, InstantCallCallerActivity.class);
                intent.putExtra("X_CONTENT", deepLink.getQueryParameter("reason"));
            }
        } else if (path.startsWith("/requests") && isLogged) {
            // getPathSegments drops the slashes, so /requests/42 gives [requests, 42], and segment
            // 1 is either the request id or the instant_book keyword.
            List<String> segments2 = deepLink.getPathSegments();
            if (segments2.size() > 1) {
                String id = segments2.get(1);
                // /requests/instant_book?receiver_id=7 opens provider 7's profile. A receiver_id
                // that NumberUtils.isPositiveInteger rejects yields null.
                if ("instant_book".equals(id)) {
                    String providerId = deepLink.getQueryParameter("receiver_id");
                    if(NumberUtils.isPositiveInteger(providerId)) {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", Long.parseLong(providerId));
                    }
                } else {
                    // Any other second segment opens appointments, and only a numeric one selects
                    // a request; /requests/abc opens the list with no id.
                    intent = new Intent(activity, AppointmentsActivity.class);
                    if (NumberUtils.isPositiveInteger(id)) {
                        intent.putExtra("X_REQUEST_ID", Long.parseLong(id));
                    }
                }
            } else {
                // A bare /requests needs a filter parameter, whose value becomes the name of a
                // boolean extra: /requests?filter=past puts extra past=true. Without a filter the
                // result is null.
                if (deepLink.getQuery() != null && deepLink.getQueryParameter("filter") != null) {
                    intent = new Intent(activity, AppointmentsActivity.class);
                    intent.putExtra(deepLink.getQueryParameter("filter"), true);
                }
            }
        } else if (path.startsWith("/call") && isLogged) {
            final List<String> segments2 = deepLink.getPathSegments();

            if (segments2.size() > 1) {
                String action = segments2.get(1);
                // /call/show/15 selects request 15. A missing or non-numeric third segment leaves
                // the intent null for the fallback below.
                if ("show".equals(action)) {
                    if (segments2.size() > 2) {
                        String number = segments2.get(2);
                        if (NumberUtils.isPositiveInteger(number)) {
                            intent = new Intent(activity, AppointmentsActivity.class);
                            intent.putExtra("X_REQUEST_ID", Long.parseLong(segments2.get(2)));
                        }
                    }
                } else if("request".equals(action)) {
                    String providerId = deepLink.getQueryParameter("provider");
                    if(NumberUtils.isPositiveInteger(providerId)) {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", Long.parseLong(providerId));
                    }
                }
            }

            // This fallback means a signed-in /call link never returns null. Any unrecognised or
            // incomplete form opens appointments, using the same filter-as-extra-name rule as
            // /requests.
            if (intent == null) {
                intent = new Intent(activity, AppointmentsActivity.class);
                if(deepLink.getQueryParameter("filter") != null) {
                    intent.putExtra(deepLink.getQueryParameter("filter"), true);
                }
            }
        } else if (path.startsWith("/messages") && isLogged) {
            // This plain /messages branch is reached only for hosts other than the deep-link host.
            // It always opens the conversation list, and adds a conversation id only for a numeric
            // second segment, e.g. /messages/5.
            intent = new Intent(activity, ConversationsActivity.class);

            List<String> segments2 = deepLink.getPathSegments();
            if (segments2.size() > 1) {
                String userId = segments2.get(1);
                if (NumberUtils.isPositiveInteger(userId)) {
                    intent.putExtra("X_CONVERSATION_ID", Long.parseLong(userId));
                }
            }
        } else if (path.startsWith("/favorites") && isLogged) {
            // Reuses the provider list with a fixed favorite sort.
            intent = new Intent(activity, ProvidersActivity.class);
            intent.putExtra("sort_by", "favorite");
        } else if (path.startsWith("/search")) {
            // A bare /search opens the plain provider list. Any query string switches to the
            // general search screen, which receives only the parameters present.
            if (deepLink.getQuery() == null) {
                intent = new Intent(activity, ProvidersActivity.class);
            } else {
                intent = new Intent(activity, GeneralSearchActivity.class);
                if (deepLink.getQueryParameter("keyword") != null) {
                    intent.putExtra("keyword", deepLink.getQueryParameter("keyword"));
                }
                if (deepLink.getQueryParameter("search_by") != null) {
                    intent.putExtra("search_by", deepLink.getQueryParameter("search_by"));
                }
                if (deepLink.getQueryParameter("sort_by") != null) {
                    intent.putExtra("sort_by", deepLink.getQueryParameter("sort_by"));
                }
                if (deepLink.getQueryParameter("language_id") != null) {
                    String value = deepLink.getQueryParameter("language_id");
                    // The id filters are copied as ints only when NumberUtils.isPositiveInteger
                    // accepts them, so language_id=abc is dropped rather than failing the parse.
                    if (NumberUtils.isPositiveInteger(value)) {
                        intent.putExtra("language_id", Integer.parseInt(value));
                    }
                }
                if (deepLink.getQueryParameter("country_id") != null) {
                    String value = deepLink.getQueryParameter("country_id");
                    if (NumberUtils.isPositiveInteger(value)) {
                        intent.putExtra("country_id", Integer.parseInt(value));
                    }
                }
                if (deepLink.getQueryParameter("specialty_id") != null) {
                    String value = deepLink.getQueryParameter("specialty_id");
                    if (NumberUtils.isPositiveInteger(value)) {
                        intent.putExtra("specialty_id", Integer.parseInt(value));
                    }
                }
            }
        } else if (path.startsWith("/settings") && isLogged) {
            String mode = deepLink.getQueryParameter("mode");

            // mode=notifications opens settings. Every other mode, including none, opens the
            // profile screen, which gets a content type only for the two modes recognised below.
            if ("notifications".equals(mode)) {
                intent = new Intent(activity, SettingsActivity.class);
                intent.putExtra("X_CONTENT_TYPE", 23);
            } else {
                intent = new Intent(activity, ProfileActivity.class);
                if ("basic_information".equals(mode)) {
                    intent.putExtra("X_CONTENT_TYPE", 18);
                } else if ("financial_details".equals(mode)) {
                    intent.putExtra("X_CONTENT_TYPE", 24);
                }
            }
        } else if (path.startsWith("/patient_profiles") && isLogged) {
            final List<String> segments2 = deepLink.getPathSegments();

            // medical_history is matched before the id check, so /patient_profiles/medical_history
            // opens the user's own profile instead of being treated as a friendly id. A bare
            // /patient_profiles yields null.
            if (segments2.size() > 1 && segments2.get(1).equals("medical_history")) {
                intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("X_CONTENT_TYPE", 1);
            } else if (segments2.size() > 1) {
                String id = segments2.get(1);
                if (NumberUtils.isPositiveInteger(id)) {
                    long patientId = Long.parseLong(id);
                    // A link to the signed-in user's own numeric id opens their own profile. For
                    // example, /patient_profiles/31 opens ProfileActivity for user 31, and opens
                    // patient 31's profile for anyone else.
                    if (patientId == sessionManager.getUser().getId()) {
                        intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("X_CONTENT_TYPE", 1);
                    } else {
                        intent = new Intent(activity, PatientProfileActivity.class);
                        intent.putExtra("X_USER_ID", patientId);
                    }
                } else {
                    // A non-numeric segment is treated as a friendly id and compared with the
                    // user's own friendly id in the same way.
                    if (id.equals(sessionManager.getUser().getFriendlyId())) {
                        intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("X_CONTENT_TYPE", 1);
                    } else {
                        intent = new Intent(activity, PatientProfileActivity.class);
                        intent.putExtra("X_FRIENDLY_ID", id);
                    }
                }
            }
        } else if (path.startsWith("/doctor_profiles")) {
            // Mirrors the patient branch for providers, but without a login check or a
            // medical_history case; it still reads the session user to detect the user's own
            // profile.
            final List<String> segments2 = deepLink.getPathSegments();

            if (segments2.size() > 1) {
                String id = segments2.get(1);
                if (NumberUtils.isPositiveInteger(id)) {
                    long doctorId = Long.parseLong(id);
                    if (doctorId == sessionManager.getUser().getId()) {
                        intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("X_CONTENT_TYPE", 1);
                    } else {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", doctorId);
                    }
                } else {
                    if (id.equals(sessionManager.getUser().getFriendlyId())) {
                        intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("X_CONTENT_TYPE", 1);
                    } else {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_FRIENDLY_ID", id);
                    }
                }
            }
        } else if (path.startsWith("/users/password/edit")) {
            // Both reset-password forms open the sign-in screen with the token and differ only in
            // path and parameter name. An empty or missing token yields null.
            String token = deepLink.getQueryParameter("reset_password_token");
            if (!TextUtils.isEmpty(token)) {
                intent = new Intent(activity, SignUpInActivity.class);
                // NEW_TASK with CLEAR_TOP and SINGLE_TOP clears activities above an existing
                // sign-in screen and lets it receive the token as a new intent, instead of
                // stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("X_RESET_TOKEN", token);
            }
        } else if (path.startsWith("/account/reset_password")) {
            String token = deepLink.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                intent = new Intent(activity, SignUpInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("X_RESET_TOKEN", token);
            }
        }

        return intent;
    }

    /**
     * Matches the exact deep-link domain or any subdomain of it. The leading dot in the suffix
     * test keeps out a host that merely ends with the same letters without a dot boundary.
     */
    private static boolean isDeepLinkHost(String host) {
        String domain = "deeplink.clinic.example";
        // Locale.ROOT keeps lowercasing independent of the device locale, so hosts compare the
        // same under every language setting.
        String normalized = host.toLowerCase(java.util.Locale.ROOT);
        return normalized.equals(domain) || normalized.endsWith("." + domain);
    }

}
