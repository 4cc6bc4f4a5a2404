/*
 * Screen where the user enters an eight-character authorization code, which the app either accepts
 * on the spot or confirms with a server. Typing the eighth character or pressing Next runs the
 * same check. The literal code 00112233 succeeds at once. Any other code goes to accessCode, which
 * checks connectivity, swaps the form for a progress panel and posts the code on a background
 * thread. The reply comes back on the UI thread in parseAccessCode, which either stores the
 * first-start flag through Function and finishes, or restores the form and shows a dialog. The
 * visibility of llProgress serves as the busy flag that onBackPressed checks.
 */
package com.sydalor.vendorbarcode.authorization;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.api.Function;
import com.sydalor.vendorbarcode.api.Param;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * For the caller, this screen finishes with RESULT_OK only after an accepted code, and with
 * RESULT_CANCELED when the user leaves while no request is running.
 */
public class ActivityAuthorization1Code extends AppCompatActivity {

    //.. Элементы дизайна экрана
    @BindView(R.id.llProgress) LinearLayout llProgress;
    /**
     * llData holds the input form, and it is always toggled together with llProgress so that only
     * one of the two is visible.
     */
    @BindView(R.id.llData) LinearLayout llData;
    @BindView(R.id.etCode) EditText etCode;
    @BindView(R.id.llBtnNext) LinearLayout llBtnNext;

    //..Функционал
    private Function function = new Function();

    //..Переопределение стандартных методов класса

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_1_code);

        //Позиционируем ActionBar
        getSupportActionBar().setElevation(0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        ButterKnife.bind(this);

        //..Вводим код авторизации
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reaching exactly eight characters starts the check automatically. Clearing the
                // field after a rejected code fires this watcher again with length 0, which does
                // nothing.
                if (etCode.getText().toString().length() == 8) {
                    //..Переключаем клавиатуру
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // toggleSoftInput switches the keyboard's current state rather than hiding it,
                    // so the outcome depends on whether the keyboard was showing.
                    if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // This gives the same outcome as a server reply of true in parseAccessCode,
                    // but without any network call.
                    if (etCode.getText().toString().equals("00112233")) {
                        //..Служебный код: пропускаем проверку на сервере
                        function.setStringResource(ActivityAuthorization1Code.this, "vendorbarcode_key_is_first_start", "true");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        accessCode();
                    }
                }
            }
        });

        //..Нажимаем кнопку "Далее"
        llBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the watcher, the button reports a wrong length instead of ignoring it;
                // for example, seven characters shows the input error dialog.
                if (etCode.getText().toString().length() == 8) {
                    if (etCode.getText().toString().equals("00112233")) {
                        //..Служебный код: пропускаем проверку на сервере
                        function.setStringResource(ActivityAuthorization1Code.this, "vendorbarcode_key_is_first_start", "true");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        accessCode();
                    }
                } else {
                    showMessage(1, "Ошибка ввода данных", "Код авторизации состоит из 8 цифр");
                }
            }
        });
    }

    //..Пути решения задач

    //..Подтверждаем код авторизации
    private void accessCode() {
        // When offline, CheckInternet has already shown the warning dialog, so nothing else
        // happens and the form stays visible.
        if (CheckInternet()) {
            //...Отображаем работу программы
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
            // Network work may not run on the Android UI thread, while parseAccessCode changes
            // views, so the result is passed back to the UI thread through runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Param> dataParams = new ArrayList<Param>();
                    // The code is sent as the only parameter, named version1.
                    dataParams.add(new Param("version1", etCode.getText().toString()));
                    final String str = function.postRequest("https://app.service.example/api.php", dataParams);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseAccessCode("Отправление кода авторизации", str);
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * name is used only as a label in the log line.
     */
    private void parseAccessCode(String name, String json) {
        Log.w("ActivityAuthorization1Code - parseAccessCode(), " + name, json);
        // A reply equal to exactly this text counts as a failed connection. The form returns but
        // the entered code is kept, unlike in the other failure branches.
        if (json.equals("Ошибка при выполнении пост запроса")) {
            //.. Error connection
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Non-JSON text makes the JSONObject constructor throw, and a missing result key
                // makes getString throw; both cases land in the catch block.
                String result = jsonObject.getString("result");
                // The comparison ignores case, so {"result":"TRUE"} also succeeds. Any value other
                // than true or false, such as "error", falls through to the last branch.
                if (result.equalsIgnoreCase("true")) {
                    function.setStringResource(this, "vendorbarcode_key_is_first_start", "true");
                    setResult(RESULT_OK);
                    finish();
                } else if (result.equalsIgnoreCase("false")) {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage(1, "Ошибка кода авторизации", "Введен неверный код авторизации, повторите ввод еще раз");
                    //....обнуляем ввод
                    etCode.setText("");
                } else {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage(1, "Ошибка работы с сервером", "Проблемы при проверке кода авторизации");
                    etCode.setText("");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                llProgress.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
                showMessage(1, "Ошибка работы с сервером", "Проблемы при проверке кода авторизации");
                //..обнуляем ввод
                etCode.setText("");
            }
        }
    }

    //..Диалоговое окно, информирующее пользователя
    private void showMessage(int type, String title, String text) {
        // type chooses the icon: 0 positive, 1 negative, 2 warning. Any other value leaves all
        // three icons as the layout declares them. finalAlert is assigned only once, so the click
        // listener can capture it.
        AlertDialog finalAlert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        ImageView ivPositive = view.findViewById(R.id.ivPositive);
        ImageView ivNegative = view.findViewById(R.id.ivNegative);
        ImageView ivWarning = view.findViewById(R.id.ivWarning);
        switch (type) {
            case 0:
                ivPositive.setVisibility(View.VISIBLE);
                ivNegative.setVisibility(View.GONE);
                ivWarning.setVisibility(View.GONE);
                break;
            case 1:
                ivPositive.setVisibility(View.GONE);
                ivNegative.setVisibility(View.VISIBLE);
                ivWarning.setVisibility(View.GONE);
                break;
            case 2:
                ivPositive.setVisibility(View.GONE);
                ivNegative.setVisibility(View.GONE);
                ivWarning.setVisibility(View.VISIBLE);
                break;
        }
        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(text);
        LinearLayout btnOk = view.findViewById(R.id.btnOk);
        builder.setView(view);
        finalAlert = builder.create();
        // OK is a view inside the custom layout, so its listener is attached after create() has
        // produced the dialog that it closes.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalAlert.cancel();
            }
        });
        finalAlert.show();
    }

    //..Проверяем наличие доступа в Интернет
    private boolean CheckInternet() {
        if (function.isOnline(this)) {
            return true;
        } else {
            showMessage(2, "Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }

    //..Переопределение стандартных методов класса

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                // The Up arrow behaves like the back key, including the busy check, and super is
                // still called afterwards.
                onBackPressed();
            }
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight the progress panel is visible, so leaving is refused and
        // the pending reply still reaches parseAccessCode.
        if (llProgress.getVisibility() != View.VISIBLE) {
            //.. Возвращаемся назад
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Toast.makeText(this, "Подождите, выполняется запрос", Toast.LENGTH_SHORT).show();
        }
    }
}
