/*
 * Collects a last name, a first name and a six-character personal code, stores the three values
 * through Function.setStringResource under fixed keys once the code is accepted, and then finishes
 * with RESULT_OK. Two triggers lead there: the text watcher on the code field and the Next button,
 * which apply the same field checks. The code "001122" is accepted on the spot; any other
 * six-character code goes to checkPersonalCode, which posts it on a worker thread and passes the
 * reply to parseCheckPersonalCode on the UI thread. While a request runs, llProgress and llData
 * swap visibility, and onBackPressed reads llProgress to refuse leaving mid-request.
 */
package com.sydalor.vendorbarcode.authorization;

import android.app.AlertDialog;
import android.content.Context;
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

public class ActivityAuthorization2PersonalData extends AppCompatActivity {

    /**
     * Its visibility also serves as the request-in-flight flag that onBackPressed reads, so every
     * path that ends a request must hide it again or finish the activity.
     */
    @BindView(R.id.llProgress) LinearLayout llProgress;//Полоса загрузки
    @BindView(R.id.llData) LinearLayout llData;//Данные для ввода

    @BindView(R.id.etLastname) EditText etLastname;
    @BindView(R.id.etName) EditText etName;
    @BindView(R.id.etCode) EditText etCode;

    @BindView(R.id.llBtnNext) LinearLayout llBtnNext;

    /**
     * Shared helper for the three jobs this screen needs: saving values, checking connectivity and
     * sending the POST request.
     */
    private Function function = new Function();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_2_personal_data);

        //Удаление тени с панели ActionBar
        this.getSupportActionBar().setElevation(0);

        //Кнопка назад
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must run after setContentView so the ids resolve; every field bound above is null until
        // this call, and both listeners below depend on them.
        ButterKnife.bind(this);

        //При вводе кода осуществляется поиск кода в базе
        etCode.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit but acts only when all three fields are filled and the
                // code is exactly 6 characters, so typing the sixth character starts the check
                // without pressing Next; shorter codes are silently ignored here, unlike in the
                // button handler.
                if (etLastname.getText().toString().length() > 0 && etName.getText().toString().length() > 0 &&
                    etCode.getText().toString().length() > 0) {
                    if (etCode.getText().toString().length() == 6) {
                        // toggleSoftInput flips the keyboard state, so with the keyboard open
                        // after typing the sixth character, this closes it.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        // This literal code is accepted without a network request and the three
                        // values are stored at once.
                        if (etCode.getText().toString().equals("001122")) {
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_lastname", etLastname.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_name", etName.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_personal_code", etCode.getText().toString());
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            checkPersonalCode();
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Кнопка "Продолжить"
        llBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same checks as the watcher, but each failure is reported in a dialog instead of
                // being ignored.
                if (etLastname.getText().toString().length() > 0 && etName.getText().toString().length() > 0 &&
                        etCode.getText().toString().length() > 0) {
                    if (etCode.getText().toString().length() == 6) {
                        if (etCode.getText().toString().equals("001122")) {
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_lastname", etLastname.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_name", etName.getText().toString());
                            function.setStringResource(ActivityAuthorization2PersonalData.this, "vendorbarcode_key_personal_code", etCode.getText().toString());
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            checkPersonalCode();
                        }
                    } else {
                        showMessage(1, "Ошибка ввода персонального кода", "Персональный код состоит из 6 цифр");
                        // Clearing the field fires afterTextChanged with empty text, which the
                        // length check there turns into a no-op.
                        etCode.setText("");
                    }
                } else {
                    showMessage(1, "Ошибка ввода данных", "Указаны не все данные");
                }
            }
        });
    }

    /**
     * Проверка персонального кода
     */
    public void checkPersonalCode() {
        // When offline, CheckInternet has already shown its own warning dialog, so nothing more is
        // done here.
        if (CheckInternet()) {
            // Hiding the form keeps the fields from being edited while the code taken from them is
            // checked.
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);

            // The POST request runs off the UI thread; etCode is read on this worker thread when
            // the parameters are built.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Param> para = new ArrayList<>();
                    para.add(new Param("IsThisKeyCodeValid", ""));
                    para.add(new Param("KeyUser", etCode.getText().toString()));
                    // postRequest answers with a string, either the server reply or the text that
                    // parseCheckPersonalCode treats as a failed request.
                    final String answerRequest = function.postRequest("https://app.shop.example/api.php", para);

                    // View changes and finish() must happen on the main thread, so the reply is
                    // handed back through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseCheckPersonalCode("Проверка персонального кода", answerRequest);
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Парсинг запроса проверки персонального кода
     * @param title - тэг
     * @param result - результат запроса
     */
    public void parseCheckPersonalCode (String title, String result) {
        Log.w("Парсинг", title);
        Log.w("Результат", result);

        // This exact text marks a failed POST; the form comes back, but the code is left in place
        // so the user can retry.
        if (result.equals("Ошибка при выполнении пост запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else {
            try {
                // The reply is compared case-insensitively with two literal answers: the first
                // stores the values and finishes with RESULT_OK, the second means the code was not
                // found, and any other reply is reported as a server problem; the last two cases
                // also clear the code field.
                if (result.equalsIgnoreCase("ИСТИНА")) {
                    function.setStringResource(this, "vendorbarcode_key_lastname", etLastname.getText().toString());
                    function.setStringResource(this, "vendorbarcode_key_name", etName.getText().toString());
                    function.setStringResource(this, "vendorbarcode_key_personal_code", etCode.getText().toString());

                    setResult(RESULT_OK);
                    finish();
                } else if (result.equalsIgnoreCase("ЛОЖЬ")) {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage(1, "Ошибка персонального кода", "Введенный вами персональный код не найден в базе, повторите ввод еще раз");
                    etCode.setText("");
                } else {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage(1, "Ошибка работы с сервером", "Проблемы при проверке персонального кода");
                    etCode.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();

                llProgress.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
                showMessage(1, "Ошибка работы с сервером", "Проблемы при проверке персонального кода");
                etCode.setText("");
            }
        }
    }

    /**
     * Метод отображения сообщения со статусом авторизации
     * @param type - тип сообщения
     * @param title - заголовок
     * @param message - сообщение
     */
    private void showMessage(int type, String title, String message){
        // The dialog uses a custom layout with an OK button that cancels it.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        ImageView ivPositive = mView.findViewById(R.id.ivPositive);
        ImageView ivNegative = mView.findViewById(R.id.ivNegative);
        ImageView ivWarning = mView.findViewById(R.id.ivWarning);
        // Type picks the one visible icon: 0 shows the positive icon, 1 the negative and 2 the
        // warning; any other value leaves the layout's default visibilities.
        switch (type){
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

        TextView tvTitle = mView.findViewById(R.id.tvTitle);
        TextView tvMessage = mView.findViewById(R.id.tvMessage);
        tvTitle.setText(title);
        tvMessage.setText(message);
        LinearLayout btnOk = mView.findViewById(R.id.btnOk);

        mBuilder.setView(mView);
        final AlertDialog alert = mBuilder.create();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();
            }
        });
        alert.show();
    }

    /**
     * Проверка интернет соединения
     * @return - результат проверки
     */
    private boolean CheckInternet() {
        // Wraps isOnline so that every caller gets the offline warning dialog without showing it
        // itself.
        if (function.isOnline(this)) {
            return true;
        } else {
            showMessage(2, "Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }

    /**
     * Метод обработки нажатий на панели ActionBar
     * @param item - идентификатор элемента ActionBar
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed through onBackPressed so that the in-flight guard below
        // covers it too.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a request is running, back is swallowed and a toast asks the user to wait;
        // otherwise the activity finishes with RESULT_CANCELED.
        if (llProgress.getVisibility()!=View.VISIBLE) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            Toast.makeText(this, "Подождите, выполняется запрос", Toast.LENGTH_SHORT).show();
        }
    }
}
