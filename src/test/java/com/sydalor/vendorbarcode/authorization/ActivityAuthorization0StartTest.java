/*
 * Covers the start screen and the sign-in chain it drives. Start checks the app version with
 * ApiServer, then opens the code screen, or the personal data screen once the first-start flag is
 * saved, for a result. The helpers open, build and hand back those screens as the system would, so
 * each result reaches the start screen. After the chain, the camera permission decides whether the
 * barcode screen starts or a permissions dialog comes first.
 */
package com.sydalor.vendorbarcode.authorization;

import static com.sydalor.vendorbarcode.Screens.clickInDialog;
import static com.sydalor.vendorbarcode.Screens.dialogText;
import static com.sydalor.vendorbarcode.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.activities.ActivityVendorBarcode;
import com.sydalor.vendorbarcode.api.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthorization0StartTest {

    private ApiServer server;
    /**
     * Settings saved through this application are the ones the screens built in each test read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Function function = new Function();

    @Before
    public void startServer() throws Exception {
        // One server per test; the @After stop frees port 443 for the next.
        server = ApiServer.start(443);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The README's start command: the launcher from the manifest, then Start checks the version. */
    @Test
    public void launcherOpensStartScreenAndStartChecksVersion() throws Exception {
        // The intent comes from the manifest's launcher entry, so the cast below fails if that
        // entry names another activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ActivityAuthorization0Start start = (ActivityAuthorization0Start) launcher;
        assertEquals(View.VISIBLE, start.llData.getVisibility());

        start.llBtnStart.performClick();
        // The progress view shows at once, before the version reply arrives.
        assertEquals(View.VISIBLE, start.llProgress.getVisibility());
        ShadowActivity shadow = shadowOf(start);
        // With the version accepted and no first-start flag saved, the next screen is expected to
        // be the code screen.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(ActivityAuthorization1Code.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void linksOpenSitePolicyDialerAndStore() {
        ActivityAuthorization0Start start = Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();
        ShadowActivity shadow = shadowOf(start);
        // getNextStartedActivity removes the intent it returns, so each check sees only the click
        // just made.
        start.llFirm.performClick();
        assertEquals("http://company.example", shadow.getNextStartedActivity().getDataString());
        start.llPolitica.performClick();
        assertEquals("http://company.example/pd-policy", shadow.getNextStartedActivity().getDataString());
        start.llVersion.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.sydalor.vendorbarcode",
                shadow.getNextStartedActivity().getDataString());

        start.llCallNext.performClick();
        // With no activity resolving the dial intent, the call link starts nothing.
        assertNull(shadow.getNextStartedActivity());
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:80000000000"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a dialer for the tel: intent lets the same click start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        start.llCallNext.performClick();
        assertEquals("tel:80000000000", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void versionFaultsShowTheirMessagesAndTheDataAgain() throws Exception {
        ActivityAuthorization0Start start = Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();

        // ApiServer reads data on every request, so a reported version of 2 makes the app show the
        // outdated title.
        server.data.setProperty("version", "2");
        start.llBtnStart.performClick();
        waitUntil(() -> "Приложение устарело".equals(dialogText(R.id.tvTitle)));
        assertEquals(View.VISIBLE, start.llData.getVisibility());
        clickInDialog(R.id.btnOk);

        // With the server stopped the request fails and the app shows its request-problem message.
        server.stop();
        start.llBtnStart.performClick();
        waitUntil(() -> "Проблемы при выполнении запроса".equals(dialogText(R.id.tvMessage)));
        assertEquals(View.VISIBLE, start.llData.getVisibility());
        clickInDialog(R.id.btnOk);

        // Without an active network the app is expected to show the no-connection title at once,
        // with no request and no progress view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start.llBtnStart.performClick();
        assertEquals("Отсутствует подключение к интернету", dialogText(R.id.tvTitle));
        assertEquals(View.GONE, start.llProgress.getVisibility());
        assertNull(shadowOf(start).getNextStartedActivityForResult());
        // Restarted so the @After stop has a running server to stop.
        server = ApiServer.start(443);
    }

    @Test
    public void signInRunsFromStartToBarcodeScreen() throws Exception {
        // Granting the camera now lets the chain end on the barcode screen without the permissions
        // dialog the next test walks through.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityAuthorization0Start start = Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();
        start.llBtnStart.performClick();

        ActivityAuthorization1Code code = open(start, ActivityAuthorization1Code.class);
        // Eight digits submit without pressing Next; the code screen finishes once the server
        // accepts the code.
        code.etCode.setText("12345678");
        waitUntil(code::isFinishing);
        // An accepted code saves the first-start flag as "true".
        assertEquals("true", function.getStringResource(app, Function.KEY_IS_FIRST_START));
        handBack(start, code);

        ActivityAuthorization2PersonalData personal = open(start, ActivityAuthorization2PersonalData.class);
        personal.etLastname.setText("Иванов");
        personal.etName.setText("Иван");
        // Six digits with both names filled submit the form; 123456 is expected in personalCodes.
        personal.etCode.setText("123456");
        waitUntil(personal::isFinishing);
        assertEquals("Иванов", function.getStringResource(app, Function.KEY_LASTNAME));
        assertEquals("Иван", function.getStringResource(app, Function.KEY_NAME));
        assertEquals("123456", function.getStringResource(app, Function.KEY_PESONAL_CODE));
        handBack(start, personal);

        assertEquals(ActivityVendorBarcode.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedFlagGoesToPersonalDataThenCameraIsAskedForGrantOrDenial() throws Exception {
        // With the flag saved, Start skips the code screen and goes straight to personal data.
        function.setStringResource(app, Function.KEY_IS_FIRST_START, "true");
        ActivityAuthorization0Start start = Robolectric.buildActivity(ActivityAuthorization0Start.class).setup().get();
        start.llBtnStart.performClick();
        ActivityAuthorization2PersonalData personal = open(start, ActivityAuthorization2PersonalData.class);
        // Only the result code matters to the start screen, so the form is left empty.
        personal.setResult(Activity.RESULT_OK);
        handBack(start, personal);

        ShadowActivity shadow = shadowOf(start);
        assertEquals("Разрешения", dialogText(R.id.tvTitle));
        // Without the camera permission, a Permissions dialog comes first and nothing is started
        // yet.
        assertNull(shadow.getNextStartedActivity());
        clickInDialog(R.id.btnOk);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadow.getNextStartedActivity(); // the system's permission dialog

        // The system dialog's intent was removed above, so this null check sees only what the
        // denial would start.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        assertEquals(View.VISIBLE, start.llData.getVisibility());

        // Granted on the same request, the barcode screen opens.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ActivityVendorBarcode.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the start screen to open a screen for its result, and opens it. */
    private <T extends Activity> T open(ActivityAuthorization0Start start, Class<T> screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(start);
        // startActivityForResult also records its intent among started activities, so peeking
        // there catches it.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the start screen's own intent, so handBack can name that intent as the
        // request being answered.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the start screen, as the system does. */
    private void handBack(ActivityAuthorization0Start start, Activity screen) {
        // receiveResult looks up the pending request by its intent, so it must be the one the
        // screen was started with; code and data are what the screen set before finishing.
        shadowOf(start).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
