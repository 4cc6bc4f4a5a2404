/*
 * Checks the personal data screen alone against ApiServer: with both names filled, six digits in
 * the code field send the code. ApiServer's "ИСТИНА" or "ЛОЖЬ" reply, Next's checks, the test code
 * and Back then decide whether the screen finishes and what it saves.
 */
package com.sydalor.vendorbarcode.authorization;

import static com.sydalor.vendorbarcode.Screens.clickInDialog;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthorization2PersonalDataTest {

    private ApiServer server;
    private ActivityAuthorization2PersonalData personal;
    private final Function function = new Function();

    @Before
    public void open() throws Exception {
        server = ApiServer.start(443);
        personal = Robolectric.buildActivity(ActivityAuthorization2PersonalData.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPersonalCodeShowsTheErrorAndClearsTheField() throws Exception {
        personal.etLastname.setText("Иванов");
        personal.etName.setText("Иван");
        // 111111 is not in personalCodes, so ApiServer answers "ЛОЖЬ".
        personal.etCode.setText("111111");
        waitUntil(() -> "Ошибка персонального кода".equals(dialogText(R.id.tvTitle)));
        assertEquals("", personal.etCode.getText().toString());
        assertFalse(personal.isFinishing());
        // Nothing is saved on a rejection, so the personal code keeps its default "false".
        assertEquals("false", function.getStringResource(personal, Function.KEY_PESONAL_CODE));
    }

    @Test
    public void anotherReplyShowsTheServerErrorAndGivesTheFormBack() {
        // The waiting state is set by hand so the test can see the method undo it.
        personal.llProgress.setVisibility(View.VISIBLE);
        personal.llData.setVisibility(View.GONE);
        // Any reply other than the two expected words counts as a server problem.
        personal.parseCheckPersonalCode("Проверка персонального кода", "Сервис временно недоступен");
        assertEquals("Проблемы при проверке персонального кода", dialogText(R.id.tvMessage));
        assertEquals(View.GONE, personal.llProgress.getVisibility());
        assertEquals(View.VISIBLE, personal.llData.getVisibility());
    }

    @Test
    public void nextRefusesEmptyFieldsAndAWrongLength() {
        // With only the code filled, the six digits do not submit, and Next reports the missing
        // names first.
        personal.etCode.setText("123456");
        personal.llBtnNext.performClick();
        assertEquals("Указаны не все данные", dialogText(R.id.tvMessage));
        clickInDialog(R.id.btnOk);

        personal.etLastname.setText("Иванов");
        personal.etName.setText("Иван");
        // Five digits fail the length check, and the field is cleared for another try.
        personal.etCode.setText("12345");
        personal.llBtnNext.performClick();
        assertEquals("Персональный код состоит из 6 цифр", dialogText(R.id.tvMessage));
        assertEquals("", personal.etCode.getText().toString());
    }

    @Test
    public void testCodeSkipsTheServer() {
        personal.etLastname.setText("Тестов");
        personal.etName.setText("Тест");
        // 001122 is accepted without a request, and the form is saved at once.
        personal.etCode.setText("001122");
        assertTrue(personal.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(personal).getResultCode());
        assertEquals("001122", function.getStringResource(personal, Function.KEY_PESONAL_CODE));
        assertEquals("Тестов", function.getStringResource(personal, Function.KEY_LASTNAME));
    }

    @Test
    public void backReturnsCanceled() {
        // Back reports RESULT_CANCELED.
        personal.onBackPressed();
        assertTrue(personal.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(personal).getResultCode());
    }
}
