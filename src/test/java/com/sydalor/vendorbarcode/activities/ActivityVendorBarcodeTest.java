/*
 * Drives the barcode screen end to end against ApiServer. Each test starts the server, saves a
 * personal code and builds the activity. It then types an article, searches, picks a row and hands
 * the screen a scan result. search and pick run the main looper until the request threads have
 * answered, so the steps must run in the order type, search, pick, receiveResult. Assertions read
 * the dialog shown last and the server's data, which shows whether a barcode was really stored.
 */
package com.sydalor.vendorbarcode.activities;

import static com.sydalor.vendorbarcode.Screens.clickInDialog;
import static com.sydalor.vendorbarcode.Screens.dialogText;
import static com.sydalor.vendorbarcode.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.api.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityVendorBarcodeTest {

    /**
     * Started afresh for every test on port 443 and stopped after it, so the next test can bind
     * the port again.
     */
    private ApiServer server;
    private ActivityVendorBarcode screen;
    private ShadowActivity shadow;

    @Before
    public void open() throws Exception {
        server = ApiServer.start(443);
        openAs("123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The code is saved before the activity is built, so the screen finds it from its first
     * lifecycle call; calling this again opens the screen as another user.
     */
    private void openAs(String personalCode) {
        new Function().setStringResource(RuntimeEnvironment.getApplication(), Function.KEY_PESONAL_CODE, personalCode);
        screen = Robolectric.buildActivity(ActivityVendorBarcode.class).setup().get();
        shadow = shadowOf(screen);
    }

    @Test
    public void searchListsTheMatchingArticles() throws Exception {
        // ApiServer matches the lower-cased text as a substring of each article name and lists
        // names in sorted order, so "a100" finds A100-BLUE before A100-RED.
        ListView list = search("a100");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A100-BLUE", list.getAdapter().getItem(0));
        assertEquals("A100-RED", list.getAdapter().getItem(1));
        assertEquals(View.VISIBLE, screen.llData.getVisibility());
    }

    @Test
    public void scannedBarcodeOfTheArticleShowsSuccessWhoseOkRestartsTheScreen() throws Exception {
        // Even an exact name opens the list dialog, here with a single row.
        Intent scan = pick(search("A100-RED"), 0);
        assertEquals(View.VISIBLE, screen.llEtBarcode.getVisibility());
        // The result goes back with the intent pick returned, so Robolectric matches it to the
        // pending request and passes IntentIntegrator's request code; the barcode is expected
        // among those loaded for A100-RED.
        shadow.receiveResult(scan, Activity.RESULT_OK, scanned("4600000000024"));
        assertEquals("Отсканированный штрихкод есть у указанного артикула", dialogText(R.id.tvMessage));
        clickInDialog(R.id.btnOk);
        // Ok is expected to start the same screen anew and finish this one.
        assertEquals(ActivityVendorBarcode.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherBarcodeIsAddedToTheArticleOnYes() throws Exception {
        Intent scan = pick(search("B200"), 0);
        // 4600000000999 is not among B200's barcodes, so the app asks whether to add it.
        shadow.receiveResult(scan, Activity.RESULT_OK, scanned("4600000000999"));
        assertEquals("Штрихкод не найден в списке", dialogText(R.id.tvTitle));
        clickInDialog(R.id.btnYes);
        // The add request answers on another thread, so the test waits for the success title
        // before reading the message.
        waitUntil(() -> "Успех".equals(dialogText(R.id.tvTitle)));
        assertEquals("Штрихкод добавлен к артикулу", dialogText(R.id.tvMessage));
        // ApiServer appends the barcode after a semicolon, so the two stored barcodes gain
        // 4600000000999 at the end.
        assertEquals("4600000000048;4600000000055;4600000000999", server.data.getProperty("article.B200"));
    }

    @Test
    public void noClosesTheQuestionAndTheScanButtonScansAgain() throws Exception {
        Intent scan = pick(search("B200"), 0);
        shadow.receiveResult(scan, Activity.RESULT_OK, scanned("4600000000999"));
        clickInDialog(R.id.btnNo);
        // No only closes the dialog; the unchanged server value below shows that no add request
        // was sent.
        assertNull(dialogText(R.id.tvTitle));
        assertEquals("4600000000048;4600000000055", server.data.getProperty("article.B200"));

        screen.llBtnSearchBarcode.performClick();
        assertEquals(IntentIntegrator.REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void backMovesTheTaskToTheBackground() {
        screen.onBackPressed();
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void searchFaultsAndTheTestAccountShowTheirMessages() throws Exception {
        // With an empty field the message is read at once, as no request is made.
        screen.llBtnSearchVendor.performClick();
        assertEquals("Не указана строка для поиска артикула", dialogText(R.id.tvMessage));
        clickInDialog(R.id.btnOk);

        screen.etVendor.setText("Z999");
        screen.llBtnSearchVendor.performClick();
        // Z999 matches no article name, so ApiServer answers with its err status and the app shows
        // that comment.
        waitUntil(() -> "Артикулы не найдены".equals(dialogText(R.id.tvMessage)));
        clickInDialog(R.id.btnOk);

        // With personal code 001122 the list still loads, but picking an article is expected to
        // show the restricted-access title and start no scan.
        openAs("001122");
        ListView list = search("A100-BLUE");
        list.getAdapter().getView(0, null, list).performClick();
        waitUntil(() -> "Доступ ограничен".equals(dialogText(R.id.tvTitle)));
        assertNull(shadow.getNextStartedActivityForResult());
    }

    /** Types the text, searches, and returns the list of articles that the dialog shows. */
    private ListView search(String text) throws InterruptedException {
        screen.etVendor.setText(text);
        screen.llBtnSearchVendor.performClick();
        // Until the reply arrives the latest dialog may be missing or lack the list view, hence
        // both checks.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lvWhatAutho) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvWhatAutho);
    }

    /** Picks an article from the list and returns the scan that starts once its barcodes load. */
    private Intent pick(ListView list, int position) throws InterruptedException {
        // Clicks the view the adapter builds for the row instead of going through the list's
        // item-click path.
        list.getAdapter().getView(position, null, list).performClick();
        // The scan starts only after the article's barcodes load; peek leaves the request queued
        // for the get below.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        return scan.intent;
    }

    /** The result intent that zxing's CaptureActivity hands back for a scanned EAN-13 barcode. */
    private static Intent scanned(String barcode) {
        // IntentIntegrator.parseActivityResult reads these two extras, so nothing more is needed
        // for the screen to see a scan.
        return new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
    }
}
