/*
 * Runs the start screen of the authorization flow. The start button first checks connectivity,
 * then posts a version request on a background thread and parses the JSON reply back on the UI
 * thread. A reply whose version is "3" opens either the personal-data screen or the code screen,
 * depending on the stored first-start flag. Their results come back to onActivityResult, which
 * chains code to personal data, then personal data to the main barcode activity once camera
 * permission is granted. The llProgress and llData panels are shared state: progress is shown
 * while work is pending, and the data panel is restored on each failure, refusal or cancel path
 * handled here.
 */
package com.sydalor.vendorbarcode.authorization;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.activities.ActivityVendorBarcode;
import com.sydalor.vendorbarcode.api.Function;
import com.sydalor.vendorbarcode.api.Param;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityAuthorization0Start extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.llFirm)
    LinearLayout llFirm;
    @BindView(R.id.llPolitica)
    LinearLayout llPolitica;
    @BindView(R.id.llCallNext)
    LinearLayout llCallNext;
    @BindView(R.id.llVersion)
    LinearLayout llVersion;
    @BindView(R.id.llBtnStart)
    LinearLayout llBtnStart;
    @BindView(R.id.llProgress)
    LinearLayout llProgress;
    @BindView(R.id.llData)
    LinearLayout llData;

    /**
     * Identifies the camera permission request so onRequestPermissionsResult can tell its answer
     * apart from any other request.
     */
    private final int REQUEST_CODE_PERMISSION = 5634;

    /**
     * Distinct request codes let onActivityResult tell which child screen returned; the two values
     * must differ or the switch would route both results to one branch.
     */
    private final int START_ACTIVITY_FOR_RESULT_1_CODE = 4752;
    private final int START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA = 9375;


    /**
     * Shared helper used for the POST request, reading stored string values and the connectivity
     * check.
     */
    private Function function = new Function();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the theme supplies a support action bar; if it did not, getSupportActionBar()
        // would return null and this line would throw.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_authorization_0_start);
        // Must follow setContentView because the binding looks views up in the inflated layout;
        // the listener setup below depends on these fields being non-null.
        ButterKnife.bind(this);

        llFirm.setOnClickListener(this);
        llPolitica.setOnClickListener(this);
        llCallNext.setOnClickListener(this);
        llVersion.setOnClickListener(this);
        llBtnStart.setOnClickListener(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission, CAMERA, is requested with this code, so only the first grant result
        // is checked; an empty result array, as after an interrupted request, is treated as a
        // refusal.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Активируем основную Activity приложения
                Intent intent = new Intent(ActivityAuthorization0Start.this, ActivityVendorBarcode.class);
                startActivity(intent);
            } else {
                //Разрешения не даны - возвращаем экран с данными
                llProgress.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on llBtnStart start the version check; the other four open external screens, and
        // ids not listed are ignored.
        switch (v.getId()) {
            case R.id.llFirm:
                Intent urlFirmIntent = new Intent(Intent.ACTION_VIEW);
                urlFirmIntent.setData(Uri.parse("http://company.example"));
                startActivity(urlFirmIntent);
                break;
            case R.id.llCallNext:
                Intent intentCallNext = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:80000000000"));
                // The dial intent is started only if some app can handle it, so a device without a
                // dialer does not throw ActivityNotFoundException.
                if (intentCallNext.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentCallNext);
                }
                break;
            case R.id.llPolitica:
                Intent urlPoliticaPersonalDataIntent = new Intent(Intent.ACTION_VIEW);
                urlPoliticaPersonalDataIntent.setData(Uri.parse("http://company.example/pd-policy"));
                startActivity(urlPoliticaPersonalDataIntent);
                break;
            case R.id.llVersion:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sydalor.vendorbarcode")));
                break;
            case R.id.llBtnStart:
                getVersion();
                break;
        }
    }


    /**
     * Does nothing when CheckInternet fails, since that method has already shown its own dialog.
     * Otherwise it swaps to the progress panel before starting the thread, so the button cannot be
     * pressed again while the request runs.
     */
    public void getVersion() {
        if (CheckInternet()) {
            llProgress.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
            // The POST runs off the main thread because Android rejects network calls on it; the
            // answer is passed back through runOnUiThread because only the UI thread may touch the
            // views.
            new Thread(new Runnable() {
                public void run() {
                    final ArrayList<Param> listParams = new ArrayList<>();
                    // The request carries one parameter with an empty value; the server's reply is
                    // expected to be JSON holding a "version" field.
                    listParams.add(new Param("version16", ""));
                    final String answerRequest = function.postRequest("https://app.company.example/api.php", listParams);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The step label only goes into the log tag of parseVersion and does
                            // not affect control flow.
                            parseVersion("Получение версии приложения",  answerRequest);
                        }
                    });
                }
            }).start();
        }
    }

    public void parseVersion(String step, String data) {
        Log.w("ActivityAuthorization0Start - parseVersion(), " + step, data);
        // A request failure is recognised only when the reply equals this exact text; any other
        // reply, including unexpected non-JSON text, falls through to JSON parsing and ends in the
        // catch below.
        if (data.equals("Ошибка при выполнении пост запроса")) {
            llProgress.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Throws JSONException when the key is missing, which lands in the catch. For
                // example, {"version":"3"} continues, {"version":"2"} shows the outdated-version
                // dialog, and a plain error page shows the version-check error.
                String version = jsonObject.getString("version");
                if ("3".equalsIgnoreCase(version)) {
                    // The flag is stored as a string, and only the exact value "true" counts as a
                    // first start; any other value sends the user to the code screen.
                    if (function.getStringResource(ActivityAuthorization0Start.this, "vendorbarcode_key_is_first_start").equals("true")) {
                        //Тут первый запуск, идем на активити с заполнением реквизитов
                        Intent intent = new Intent(this, ActivityAuthorization2PersonalData.class);
                        // The progress panel stays visible while the child screen is open;
                        // onActivityResult restores the data panel if the child is cancelled.
                        startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA);
                    } else {
                        //Тут не первый запуск, идем на активити ввода кода
                        Intent intent = new Intent(this, ActivityAuthorization1Code.class);
                        startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_1_CODE);
                    }
                } else {
                    llProgress.setVisibility(View.GONE);
                    llData.setVisibility(View.VISIBLE);
                    showMessage(2, "Приложение устарело", "У вас установлена старая версия приложения, обновите приложение, нажав на текст с версией внизу экрана");
                }
            } catch (Exception e) {
                e.printStackTrace();
                llProgress.setVisibility(View.GONE);
                llData.setVisibility(View.VISIBLE);
                showMessage(1, "Ошибка работы с сервером", "Проблемы при проверке версии приложения");
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A successful code screen always continues to the personal-data screen. Result codes
            // other than OK and CANCELED match no case and leave the progress panel showing.
            case START_ACTIVITY_FOR_RESULT_1_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.w("ActivityAuthorization0Start","Проверка сохранения первого запуска");
                        Log.w("KEY_IS_FIRST_START", function.getStringResource(ActivityAuthorization0Start.this, "vendorbarcode_key_is_first_start"));
                        //Сохранилось - будет переход на следующее активити для заполнения реквизитов
                        Intent intent = new Intent(this, ActivityAuthorization2PersonalData.class);
                        startActivityForResult(intent, START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA);
                        break;
                    case RESULT_CANCELED:
                        llProgress.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                        //Ничего не сохранилось
                        break;
                }
                break;
            case START_ACTIVITY_FOR_RESULT_2_PERSONAL_DATA:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.w("ActivityAuthorization0Start","Проверка сохранения работающего пользователя");
                        Log.w("KEY_LASTNAME", function.getStringResource(ActivityAuthorization0Start.this, "vendorbarcode_key_lastname"));
                        Log.w("KEY_NAME", function.getStringResource(ActivityAuthorization0Start.this, "vendorbarcode_key_name"));
                        Log.w("KEY_PESONAL_CODE", function.getStringResource(ActivityAuthorization0Start.this, "vendorbarcode_key_personal_code"));
                        //Сохранилось - переход на основную активити
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            //Активируем основную Activity приложения
                            Intent intentActivityVendorBarcode = new Intent(ActivityAuthorization0Start.this, ActivityVendorBarcode.class);
                            startActivity(intentActivityVendorBarcode);
                        } else {
                            llProgress.setVisibility(View.GONE);
                            llData.setVisibility(View.VISIBLE);
                            showMaessagePermission(2, "Разрешения", "Для корректной работы приложения ему требуются некоторые разрешения, после нажатия кнопки \"Ок\" появятся соответсвующие запросы на разрешения, если будет запрещено хотя бы одно, то работа с приложением будет недоступна");
                        }
                        break;
                    case RESULT_CANCELED:
                        llProgress.setVisibility(View.GONE);
                        llData.setVisibility(View.VISIBLE);
                        //Ничего не сохранилось
                        break;
                }
                break;
        }
    }

    /**
     * Builds the same dialog as showMessage but not cancelable, so the user must press OK, which
     * is what fires the camera permission request. The code chooses the icon: 0 positive, 1
     * negative, 2 warning; other values leave the layout's default visibility.
     */
    public void showMaessagePermission(int code, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View customDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        alertDialog.setCancelable(false);
        ImageView positive = customDialogView.findViewById(R.id.ivPositive);
        ImageView negative = customDialogView.findViewById(R.id.ivNegative);
        ImageView warning = customDialogView.findViewById(R.id.ivWarning);
        switch (code) {
            case 0:
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.GONE);
                warning.setVisibility(View.GONE);
                break;
            case 1:
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                warning.setVisibility(View.GONE);
                break;
            case 2:
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                warning.setVisibility(View.VISIBLE);
                break;
        }
        TextView tvTitle = customDialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = customDialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        LinearLayout okBtn = customDialogView.findViewById(R.id.btnOk);
        alertDialog.setView(customDialogView);
        final AlertDialog finalAlert = alertDialog.create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(
                        ActivityAuthorization0Start.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_PERMISSION);
                // The dialog is dismissed after the request is issued; the system permission
                // prompt then appears over the activity.
                finalAlert.cancel();
            }
        });
        finalAlert.show();
    }

    /**
     * Cancelable informational dialog whose OK button only closes it. Its icon codes match
     * showMaessagePermission, with 1 used here for server errors and 2 for warnings.
     */
    private void showMessage(int code, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View customDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_btn, null);
        ImageView positive = customDialogView.findViewById(R.id.ivPositive);
        ImageView negative = customDialogView.findViewById(R.id.ivNegative);
        ImageView warning = customDialogView.findViewById(R.id.ivWarning);
        switch (code) {
            case 0:
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.GONE);
                warning.setVisibility(View.GONE);
                break;
            case 1:
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.VISIBLE);
                warning.setVisibility(View.GONE);
                break;
            case 2:
                positive.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);
                warning.setVisibility(View.VISIBLE);
                break;
        }
        TextView tvTitle = customDialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvMessage = customDialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        LinearLayout okBtn = customDialogView.findViewById(R.id.btnOk);
        alertDialog.setView(customDialogView);
        final AlertDialog finalAlert = alertDialog.create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalAlert.cancel();
            }
        });
        finalAlert.show();
    }

    /**
     * Shows the no-connection warning itself before returning false, so callers only need to stop.
     */
    private boolean CheckInternet() {
        if (function.isOnline(this)) {
            return true;
        } else {
            showMessage(2, "Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
            return false;
        }
    }



}
