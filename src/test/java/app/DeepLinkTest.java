/*
 * Robolectric tests that start the app from VIEW intents carrying link URIs, then check which
 * screen each link reaches for signed-out and signed-in users. Each test builds its intent with
 * link and hands it to the shared launch helper. It then asserts on the type and extras of the
 * activity that comes back. Signed-in cases first create an account and log it in through the
 * support class and StartTest.logIn. Invite links carry provider_id, email, full_name and token
 * query parameters, and the token decides whether the invite is taken or refused with a toast.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.doctorslist.adapter.PackageListAdapter;
import com.velnevio.ringmd.screens.doctorslist.GeneralSearchActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeepLinkTest extends AppTestSupport {

    /**
     * Wraps a URI string in an ACTION_VIEW intent with no component set, so the app has to route
     * it from the link alone.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void inviteLinkTakesASignedOutUserToSignUpWithTheInvite() throws Exception {
        // A signed-out user meets role selection first, and the invite's email must still reach
        // the sign-up screen's X_EMAIL extra one step later.
        Activity roles = launch(link("https://deeplink.clinic.example/messages?provider_id=5&email=invited@example.com&full_name=Ann&token=t1"));
        assertTrue(roles instanceof SelectRoleActivity);
        Activity screen = next(roles);
        assertTrue(screen instanceof SignUpInActivity);
        assertEquals("invited@example.com", screen.getIntent().getStringExtra("X_EMAIL"));
    }

    @Test
    public void inviteLinkWithoutTokenIsRefused() throws Exception {
        // This is the same invite without a token. The app shows the invalid-URL toast and stays
        // on role selection instead of going on to sign-up.
        Activity screen = launch(link("https://deeplink.clinic.example/messages?provider_id=5&email=invited@example.com"));
        assertEquals(screen.getString(R.string.error_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(screen instanceof SelectRoleActivity);
    }

    @Test
    public void favoritesLinkOpensASignedInUsersFavorites() throws Exception {
        // Signing up and logging in first puts the session in the signed-in state that the
        // favorites route is tested against.
        signUp("patient", "links@example.com", "secret1");
        follow(StartTest.logIn("links@example.com", "secret1"));
        Activity screen = launch(link("https://app.telehealth.example/favorites"));
        assertTrue(screen instanceof ProvidersActivity);
        // Favorites reuse the providers list rather than a screen of their own, told apart by a
        // sort_by extra of favorite.
        assertEquals("favorite", screen.getIntent().getStringExtra("sort_by"));
    }

    @Test
    public void signedOutUserSearchesFromALinkButIsAskedToSignInForMessages() throws Exception {
        // Search is open to guests: the keyword query parameter is carried into the search
        // screen's keyword extra.
        Activity search = launch(link("https://app.telehealth.example/search?keyword=heart"));
        assertTrue(search instanceof GeneralSearchActivity);
        assertEquals("heart", search.getIntent().getStringExtra("keyword"));
        // For the same guest, a messages link stops at role selection instead.
        assertTrue(launch(link("https://app.telehealth.example/messages/5")) instanceof SelectRoleActivity);
    }

    @Test
    public void packagesInviteOpensThePackagesAndLinksTheSignedInPatient() throws Exception {
        // The practitioner and its single package must exist before the link is opened, because
        // the test waits for exactly one package row.
        long practitioner = DirectoryTest.provider("practitioner", "Invite Practitioner", null);
        backend.directory.addPackage(practitioner, "Four sessions", "80", 4);
        signUp("patient", "invited-pkg@example.com", "secret1");
        follow(StartTest.logIn("invited-pkg@example.com", "secret1"));
        // The invite email matches the signed-in account, and unlike the refused case a token is
        // present.
        Activity profile = launch(link("https://deeplink.clinic.example/packages?provider_id=" + practitioner
                + "&email=invited-pkg@example.com&full_name=Ann&token=partner-t1"));
        assertTrue(profile instanceof ProviderProfileActivity);
        RecyclerView packages = profile.findViewById(R.id.profile_list);
        // Both the adapter swap and the package load happen asynchronously, so the test polls
        // until the package adapter holds exactly one item.
        waitUntil(() -> packages.getAdapter() instanceof PackageListAdapter && packages.getAdapter().getItemCount() == 1);
        SessionManager session = SessionManager.getInstance(profile);
        // The link is seen to be applied only through the session user's isGTCUser flag, which is
        // polled; the user must still be logged in afterwards.
        waitUntil(() -> session.getUser().isGTCUser());
        assertTrue(session.isLoggedIn());
    }
}
