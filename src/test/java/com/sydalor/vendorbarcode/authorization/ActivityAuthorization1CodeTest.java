/*
 * Checks the code screen alone against ApiServer: eight digits in the field send the code, and the
 * reply, Next's length check, the service code and Back each decide whether the screen finishes
 * and what it reports.
 */
package com.sydalor.vendorbarcode.authorization;

import static com.sydalor.vendorbarcode.Screens.dialogText;
import static com.sydalor.vendorbarcode.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.api.Function;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthorization1CodeTest {

    private ApiServer server;
    private ActivityAuthorization1Code code;

    @Before
    public void open() throws Exception {
        server = ApiServer.start(443);
        code = Robolectric.buildActivity(ActivityAuthorization1Code.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongCodeShowsTheErrorAndClearsTheField() throws Exception {
        // 11111111 is not in authorizationCodes, so ApiServer answers {"result":"false"}.
        code.etCode.setText("11111111");
        waitUntil(() -> "Ошибка кода авторизации".equals(dialogText(R.id.tvTitle)));
        assertEquals("", code.etCode.getText().toString());
        assertFalse(code.isFinishing());
        // A rejected code leaves the first-start flag at its default "false".
        assertEquals("false", new Function().getStringResource(code, Function.KEY_IS_FIRST_START));
    }

    @Test
    public void anotherResultShowsTheServerErrorAndGivesTheFieldBack() throws Exception {
        // The waiting state is set by hand so the test can see the method restore it.
        code.llProgress.setVisibility(View.VISIBLE);
        code.llData.setVisibility(View.GONE);
        // parseAccessCode is private, so it is reached by reflection with a result that is neither
        // true nor false.
        Method parse = ActivityAuthorization1Code.class.getDeclaredMethod("parseAccessCode", String.class, String.class);
        parse.setAccessible(true);
        parse.invoke(code, "Отправление кода авторизации", "{\"result\":\"blocked\"}");
        assertEquals("Проблемы при проверке кода авторизации", dialogText(R.id.tvMessage));
        assertEquals(View.GONE, code.llProgress.getVisibility());
        assertEquals(View.VISIBLE, code.llData.getVisibility());
    }

    @Test
    public void nextRefusesAShorterCode() {
        // Seven digits do not submit on their own, so Next is pressed and refuses the length.
        code.etCode.setText("1234567");
        code.llBtnNext.performClick();
        assertEquals("Код авторизации состоит из 8 цифр", dialogText(R.id.tvMessage));
        assertEquals(View.VISIBLE, code.llData.getVisibility());
    }

    @Test
    public void serviceCodeSkipsTheServer() {
        // 00112233 is accepted without a request, so the screen has finished by the next line with
        // no wait.
        code.etCode.setText("00112233");
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(code).getResultCode());
        assertEquals("true", new Function().getStringResource(code, Function.KEY_IS_FIRST_START));
    }

    @Test
    public void backReturnsCanceled() {
        // Back reports RESULT_CANCELED to the start screen.
        code.onBackPressed();
        assertTrue(code.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(code).getResultCode());
    }
}
