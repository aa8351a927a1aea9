/*
 * Each test loops over the five screen classes, builds a fresh activity with Robolectric for each
 * one, and drives its WebView through the clients that the shadow exposes. It then checks what
 * came out: the loaded URL, the started intents, toasts and dialogs. Because unresolved intents
 * are refused, a test registers answerer() for each intent it expects to go out. It removes that
 * entry again to reach the screen's no-app path.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs each job of the website screens on all five of them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest
{
    /**
     * The package serves both as the package for resource lookups by name and as the prefix of
     * intent extra names.
     */
    static final String PACKAGE = "com.mivorio.dev603083.app835057";

    /**
     * Java has no generic array creation, so a raw array is cast, which is why the unchecked
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends MivorioActivity>[] SCREENS = new Class[] {
        Website620956.class, Website620957.class, Website620958.class, Website620959.class, Website620960.class };

    @Before
    public void refuseUnansweredIntents()
    {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, as on a device. That makes each screen's no-app branch reachable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * A minimal resolve entry for a viewer that does not exist; its package name is what
     * removeResolveInfosForIntent matches on.
     */
    static ResolveInfo answerer()
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.Viewer";
        return info;
    }

    static WebView webView(Activity activity)
    {
        return (WebView)activity.findViewById(R.id.webView1);
    }

    static String startPage(Activity activity)
    {
        String name = activity.getClass().getSimpleName();
        // The resource name is the screen's simple name plus a suffix, e.g. Website620956 looks up
        // Website620956_webview_content. A missing resource gives id 0, and getString then throws
        // Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(name + "_webview_content", "string", PACKAGE));
    }

    @Test
    public void loadsTheStartPageTheNavigationPageOrTheSavedState()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen).setup();
            MivorioActivity activity = controller.get();
            assertEquals(startPage(activity), shadowOf(webView(activity)).getLastLoadedUrl());
            assertEquals(activity.getString(activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", PACKAGE)),
                activity.getSupportActionBar().getTitle());
            // Any display option set counts; the test does not pin which ones.
            assertTrue(activity.getSupportActionBar().getDisplayOptions() != 0);
            // The ad container must be present in the layout but hold no views.
            assertEquals(0, ((LinearLayout)activity.findViewById(R.id.contentAdLayout)).getChildCount());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(PACKAGE + ".NAVIGATION_PAGE", "/about.html");
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/about.html", shadowOf(webView(activity)).getLastLoadedUrl());

            // The shadow's history gets the page so that saveState has an entry to write.
            shadowOf(webView(activity)).pushEntryToHistory("file:///android_asset/" + screen.getSimpleName() + "/about.html");
            Bundle saved = new Bundle();
            webView(activity).saveState(saved);
            // The bundle holds only the WebView's state and is handed to the new activity as its
            // saved instance state. The restored page is read through getUrl.
            activity = Robolectric.buildActivity(screen).setup(saved).get();
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/about.html", webView(activity).getUrl());
        }
    }

    @Test
    public void linksGoToTheirAppsOrToastWhenNoneAnswers()
    {
        // Each row holds the link, the action of the intent it must start, and the name of the
        // string resource shown as a toast when no app answers.
        String[][] links = {
            { "tel:5550100", Intent.ACTION_DIAL, "dialer_not_available" },
            { "mailto:a@example.com", Intent.ACTION_VIEW, "no_email_clients_configured" },
            { "geo:0,0?q=x", Intent.ACTION_VIEW, "no_app_found_to_open_map_location" },
            { "market://details?id=x", Intent.ACTION_VIEW, "no_app_found_to_open_market_link" },
            { "vnd.youtube:abc", Intent.ACTION_VIEW, "no_app_found_to_open_url" },
            { "sms:5550100", Intent.ACTION_VIEW, "no_app_found_to_open_url" },
            { "smsto:5550100", Intent.ACTION_SENDTO, "no_app_found_to_open_url" },
        };
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            WebViewClient client = shadowOf(view).getWebViewClient();
            for (String[] link : links)
            {
                Intent answer = new Intent(link[1], Uri.parse(link[0]));
                // The shadow package manager resolves only an intent that is equal in action and
                // data to this one, so the row's action is checked as well.
                shadowOf(activity.getPackageManager()).addResolveInfoForIntent(answer, answerer());
                // true means the screen handled the link itself instead of letting the WebView
                // load it.
                assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                // The link is passed as the assertion message so that a failure names its row.
                assertEquals(link[0], link[1], started.getAction());
                assertEquals(Uri.parse(link[0]), started.getData());

                shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(answer, "org.example.viewer");
                // The reset drops toasts from earlier rows, so the latest toast comes from this
                // call alone.
                ShadowToast.reset();
                assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
                assertEquals(link[0], activity.getString(activity.getResources().getIdentifier(link[2], "string", PACKAGE)), ShadowToast.getTextOfLatestToast());
            }

            // about:blank replays the last link.
            shadowOf(activity).clearNextStartedActivities();
            // tel:1 stays answerable, so the replayed link starts a dial intent instead of a
            // toast.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1")), answerer());
            assertTrue(client.shouldOverrideUrlLoading(view, "tel:1"));
            shadowOf(activity).getNextStartedActivity();
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals(Uri.parse("tel:1"), shadowOf(activity).getNextStartedActivity().getData());

            // Web links stay in the WebView.
            assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/page.html"));
        }
    }

    @Test
    public void appLinksOpenAScreenOfTheAppWithItsPage()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            WebViewClient client = shadowOf(view).getWebViewClient();

            // The host part names a screen class and the path becomes the NAVIGATION_PAGE extra:
            // Website620958 with /about.html.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website620958/about.html"));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Website620958.class.getName(), started.getComponent().getClassName());
            assertEquals("/about.html", started.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));

            ShadowToast.reset();
            // An unknown screen name gives a toast built from failed_to_open_url with the whole
            // link as its argument.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen/x.html"));
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x.html"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadsGoToAViewer()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            // The answer is registered for ACTION_VIEW with both the data and the MIME type,
            // because the started intent must carry the type for the match.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/a.pdf"), "application/pdf"), answerer());
            // The arguments are URL, user agent, content disposition, MIME type and length 10.
            // Only the URL and the type show up in the checks.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "agent", "", "application/pdf", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
        }
    }

    @Test
    public void aFailedMainPageOffersRetryWhichReloadsIt()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            ShadowWebView shadow = shadowOf(view);
            String page = startPage(activity);
            // The start page is reported as the page being loaded. An error counts as a main page
            // failure only when its failing URL is that page.
            shadow.getWebViewClient().onPageStarted(view, page, null);

            // An error for another resource, here an image, must leave the page as it is.
            shadow.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", "file:///other.png");
            assertEquals(page, shadow.getLastLoadedUrl());

            shadow.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", page);
            assertEquals("about:blank", shadow.getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // AlertDialog delivers button clicks through a handler message, so the main looper is
            // idled before the reload is checked.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadow.getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageAndShowsTheIndicatorWhileLoading()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            ShadowWebView shadow = shadowOf(view);
            Menu menu = ((android.support.v7.widget.Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
            String page = startPage(activity);

            shadow.getWebViewClient().onPageStarted(view, page, null);
            // The refresh item's action view serves as the loading indicator: expanded between
            // start and finish, collapsed after.
            assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
            shadow.getWebViewClient().onPageFinished(view, page);
            assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

            // about:blank is loaded straight into the view, and selecting refresh must still bring
            // back the start page and not about:blank.
            view.loadUrl("about:blank");
            assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
            assertEquals(page, shadow.getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksThePageHistoryEvenAfterTheRendererDied()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            WebView view = webView(activity);
            // The shadow reports history to go back to, so the back key must be consumed and
            // turned into exactly one goBack.
            shadowOf(view).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(view).getGoBackInvocations());

            // true means the screen takes over after the renderer's death; a null detail is
            // accepted. The next back key must not call goBack again, so the count stays 1.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(view).getGoBackInvocations());
        }
    }

    @Test
    public void locationPromptsAreDeniedAndUpLeadsHome()
    {
        for (Class<? extends MivorioActivity> screen : SCREENS)
        {
            MivorioActivity activity = Robolectric.buildActivity(screen).setup().get();
            // A one-element array lets the anonymous callback record its answer; null would mean
            // the callback was never called.
            final Boolean[] allowed = { null };
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback()
            {
                public void invoke(String origin, boolean allow, boolean retain)
                {
                    allowed[0] = allow;
                }
            });
            assertEquals(Boolean.FALSE, allowed[0]);
            // The denial happens without asking, so no dialog may have been shown.
            assertNull(ShadowDialog.getLatestDialog());

            // A menu item with the home id stands for the Up button, which must start the launcher
            // screen, Activity000.
            activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
