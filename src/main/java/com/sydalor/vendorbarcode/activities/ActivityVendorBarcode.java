/*
 * Looks up an article on a server, fetches the barcodes already tied to it, scans a linear barcode
 * and either confirms the match or offers to attach the scanned code to the article. Control runs
 * in this order: search button, getVendor and parseVendor, the picker dialog, then
 * getBarcodeByVendor and parseBarcodeByVendor, which start the scanner. The scan result goes
 * through onActivityResult and checkBarcode, then to a success dialog or to showMaessageBtn and
 * sendBarcodeToVendor with parseBarcodeToVendor. Each request runs on a worker thread and hands
 * its reply to a parse method on the UI thread, which swaps llProgress and llData back. Both lists
 * and the two text fields are shared state read across these steps.
 */
package com.sydalor.vendorbarcode.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sydalor.vendorbarcode.R;
import com.sydalor.vendorbarcode.adapters.AdapterItemString;
import com.sydalor.vendorbarcode.api.Function;
import com.sydalor.vendorbarcode.api.Param;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityVendorBarcode extends AppCompatActivity {

	/**
	 * Helper used here for the POST requests, the connectivity check and the lookup of a string
	 * resource by name.
	 */
	private Function function = new Function();

	@BindView(R.id.llBtnSearchVendor) LinearLayout llBtnSearchVendor;
	@BindView(R.id.llEtBarcode) LinearLayout llEtBarcode;
	@BindView(R.id.llBtnSearchBarcode) LinearLayout llBtnSearchBarcode;

	@BindView(R.id.etVendor) EditText etVendor;
	@BindView(R.id.etBarcode) EditText etBarcode;

	@BindView(R.id.llData) LinearLayout llData;
	@BindView(R.id.llProgress) LinearLayout llProgress;

	@BindView(R.id.llAllEt) LinearLayout llAllEt;


	/**
	 * Kept as a field so the picker's item click handler can close the dialog after a choice.
	 */
	private AlertDialog alertList;
	/**
	 * Backs the picker dialog; the click handler indexes this field, so it must stay the same list
	 * handed to the adapter.
	 */
	private ArrayList<String> itemsVendors;

	/**
	 * Barcodes known for the chosen article, which checkBarcode compares against. It is empty
	 * until parseBarcodeByVendor succeeds, so a scan finished before then is always reported as
	 * not found.
	 */
	private ArrayList<String> itemsBarcodeByVendor;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vandor_barcode);
		getSupportActionBar().setElevation(0);

		ButterKnife.bind(this);

		// The barcode row stays hidden until parseBarcodeByVendor has loaded the article's
		// barcodes and makes it visible.
		llEtBarcode.setVisibility(View.GONE);

		itemsVendors = new ArrayList<>();
		itemsBarcodeByVendor = new ArrayList<>();


		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Keyboard is forced open for typing the article into etVendor, focused below.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		llAllEt.requestChildFocus(etVendor, etVendor);
		etVendor.requestFocus();
		etVendor.requestFocusFromTouch();

		llBtnSearchVendor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty search string gets an error dialog instead of a request.
				if (etVendor.getText().toString().length() > 0) {
					
					getVendor();

				} else {
					showMessage(1, "Ошибка ввода данных", "Не указана строка для поиска артикула");
				}
			}
		});

		llBtnSearchBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBarcodeScan();
			}
		});

	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// parseActivityResult gives null for results that are not the scanner's, and getContents
		// is null when the scan was cancelled; both cases are ignored.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(reqCode, resultCode, data);
		if (scanningResult != null) {
			if (scanningResult.getContents() != null) {
				String scanContent = scanningResult.getContents();

				llAllEt.requestChildFocus(etBarcode, etBarcode);
				etBarcode.requestFocus();
				etBarcode.requestFocusFromTouch();
				
				etBarcode.setText(scanContent);
				// Puts the cursor after the scanned text; the length check skips this when the
				// text is empty.
				if (etBarcode.getText().toString().length() > 0) etBarcode.setSelection(etBarcode.getText().toString().length());
				
				checkBarcode();
			}
		}
	}



	/* **************************************************************
	                        ЗАПРОС
	* **************************************************************/
	public void getVendor() {
		// CheckInternet shows its own warning when offline, so nothing is sent and the progress
		// view is never shown.
		if (CheckInternet()) {
			llProgress.setVisibility(View.VISIBLE);
			llData.setVisibility(View.GONE);

			// The request runs off the UI thread, and its reply is posted back with runOnUiThread
			// because parsing changes views.
			new Thread(new Runnable() {
				public void run() {
					ArrayList<Param> params = new ArrayList<Param>();
					params.add(new Param("SearchArtikuls", ""));
					params.add(new Param("Artikul", etVendor.getText().toString()));
					// postRequest returns a string either way; on failure it is the fixed error
					// text that parseVendor checks first.
					final String answerRequest = function.postRequest("https://app.shop.example/api.php", params);
					runOnUiThread(new Runnable() {
						public void run() {
							parseVendor("Поиск артикула", answerRequest);
						}
					});
				}
			}).start();
		}
	}
	/* **************************************************************
	                        ПАРСИНГ
	* **************************************************************/
	public void parseVendor(String tag, String response) {
		Log.w("parseVendor(), " + tag, response);
		// The fixed failure text from postRequest means no server reply, so JSON parsing is
		// skipped.
		if (response.equals("Ошибка при выполнении пост запроса")) {
			llProgress.setVisibility(View.GONE);
			llData.setVisibility(View.VISIBLE);
			showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
		} else {
			try {

				// The reply must be JSON with string fields Status and Comment; non-JSON or a
				// missing key throws, and the catch block restores the views and shows an error.
				JSONObject jObj = new JSONObject(response);
				String Status = jObj.getString("Status");
				String Comment = jObj.getString("Comment");
				if (Status.equals("ok")) {

					// Comment holds the matches separated by semicolons: "A1;A2" gives two items,
					// "A1;" gives one because split drops trailing empties, and an empty Comment
					// gives one empty item.
					String[] vendors = Comment.split(";");
					itemsVendors = new ArrayList<String>();
					for (int i = 0; i < vendors.length; i++) {
						itemsVendors.add(vendors[i]);
					}
					showAlertDialogListVendors(itemsVendors);
				}
				else if (Status.equals("err")) {
					showMessage(1, "Ошибка при поиске артикулов", Comment);
				}



				// Runs after both ok and err, so the data view comes back whatever the status.
				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
				showMessage(1, "Ошибка работы с сервером", "Проблемы при получении списка артикулов");
			}
		}
	}



	/* **************************************************************
	                        ЗАПРОС
	* **************************************************************/
	public void getBarcodeByVendor() {
		if (CheckInternet()) {
			llProgress.setVisibility(View.VISIBLE);
			llData.setVisibility(View.GONE);

			new Thread(new Runnable() {
				public void run() {
					ArrayList<Param> params = new ArrayList<Param>();
					params.add(new Param("GetBarcodesByArtikul", ""));
					params.add(new Param("Artikul", etVendor.getText().toString()));
					final String answerRequest = function.postRequest("https://app.shop.example/api.php", params);
					runOnUiThread(new Runnable() {
						public void run() {
							parseBarcodeByVendor("Поиск штрихкодов по артикулу", answerRequest);
						}
					});
				}
			}).start();
		}
	}
	/* **************************************************************
	                        ПАРСИНГ
	* **************************************************************/
	public void parseBarcodeByVendor(String tag, String response) {
		Log.w("parseBarcodeByVendor(), " + tag, response);
		if (response.equals("Ошибка при выполнении пост запроса")) {
			llProgress.setVisibility(View.GONE);
			llData.setVisibility(View.VISIBLE);
			showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
		} else {
			try {

				JSONObject jObj = new JSONObject(response);
				String Status = jObj.getString("Status");
				String Comment = jObj.getString("Comment");
				if (Status.equals("ok")) {

					String[] codes = Comment.split(";");
					// Replaced on each success, so barcodes from an earlier article are not kept.
					itemsBarcodeByVendor = new ArrayList<String>();
					for (int i = 0; i < codes.length; i++) {
						itemsBarcodeByVendor.add(codes[i]);
					}

					Log.w("ads", itemsBarcodeByVendor.toString());
					// Shows the barcode row and opens the scanner at once, so the user goes
					// straight from picking an article to scanning.
					llEtBarcode.setVisibility(View.VISIBLE);

					startBarcodeScan(); // ЗАПУСК СКАНЕРА
				}
				else if (Status.equals("err")) {
					showMessage(1, "Ошибка при поиске штрихкодов по артикулу", Comment);
				}



				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
				showMessage(1, "Ошибка работы с сервером", "Проблемы при получении списка штрихкодов по артикулу");
			}
		}
	}


	/* **************************************************************
	                        ЗАПРОС
	* **************************************************************/
	public void sendBarcodeToVendor() {
		if (CheckInternet()) {
			llProgress.setVisibility(View.VISIBLE);
			llData.setVisibility(View.GONE);

			new Thread(new Runnable() {
				public void run() {
					ArrayList<Param> params = new ArrayList<Param>();
					params.add(new Param("AddBarcodeToArtikul", ""));
					// Artikul holds the article picked from the list, and Barcode holds the
					// scanned code set in onActivityResult.
					params.add(new Param("Artikul", etVendor.getText().toString()));
					params.add(new Param("Barcode", etBarcode.getText().toString()));
					final String answerRequest = function.postRequest("https://app.shop.example/api.php", params);
					runOnUiThread(new Runnable() {
						public void run() {
							parseBarcodeToVendor("Добавление штрихкода к артикулу", answerRequest);
						}
					});
				}
			}).start();
		}
	}
	/* **************************************************************
	                        ПАРСИНГ
	* **************************************************************/
	public void parseBarcodeToVendor(String tag, String response) {
		Log.w("parseBarcodeToVendor(), " + tag, response);
		if (response.equals("Ошибка при выполнении пост запроса")) {
			llProgress.setVisibility(View.GONE);
			llData.setVisibility(View.VISIBLE);
			showMessage(1, "Ошибка работы с сервером", "Проблемы при выполнении запроса");
		} else {
			try {

				JSONObject jObj = new JSONObject(response);
				String Status = jObj.getString("Status");
				String Comment = jObj.getString("Comment");
				if (Status.equals("ok")) {

					// showMessageEnd restarts the activity when OK is pressed, so a successful
					// link resets the screen.
					showMessageEnd(0, "Успех", Comment);
				}
				else if (Status.equals("err")) {
					showMessage(1, "Ошибка при добавлении штрихкода к артикулу", Comment);
				}



				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				llProgress.setVisibility(View.GONE);
				llData.setVisibility(View.VISIBLE);
				showMessage(1, "Ошибка работы с сервером", "Проблемы при добавлении штрихкода к артикулу");
			}
		}
	}




	/* **************************************************************
	                    ЗАПУСК СКАНЕРА
	* **************************************************************/
	private void startBarcodeScan() {

		// The resource is looked up by name through Function.
		String PersonalCode = function.getStringResource(this, "vendorbarcode_key_personal_code");

		// When the personal code equals this literal, scanning is refused with the test-account
		// warning instead of opening the scanner.
		if (!PersonalCode.equals("001122")) {

			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			// Limits the scanner to linear formats.
			scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
			scanIntegrator.setPrompt("Что бы отсканировать штрихкод, горизонтально наведите на него красную линию сканера");
			scanIntegrator.setBeepEnabled(true);
			scanIntegrator.initiateScan();

		} else {

			showMessage(2, "Доступ ограничен", "Так как у вас тестовый аккаунт, вы не сможете полностью воспользоваться функционалом приложения");

		}


	}



	private void checkBarcode() {
		String barcode = etBarcode.getText().toString();
		boolean exist = false;

		// The comparison is exact and case-sensitive, so a barcode with extra spaces counts as
		// missing.
		for (int i = 0; i < itemsBarcodeByVendor.size(); i++) {
			if (itemsBarcodeByVendor.get(i).equals(barcode)) {
				exist = true;
				break;
			}
		}

		if (exist) {
			
			showMessageEnd(0, "Успех", "Отсканированный штрихкод есть у указанного артикула");
			
		} else {
			
			// A missing barcode leads to a confirmation dialog instead of a direct request.
			showMaessageBtn();
			
		}
	}



	private void showAlertDialogListVendors(ArrayList<String> items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		// The picker reuses the alert_dialog_list_what_autho layout and its lvWhatAutho list.
		final View dialogView = layoutInflater.inflate(R.layout.alert_dialog_list_what_autho, null);
		builder.setCancelable(true);

		final ListView listView = dialogView.findViewById(R.id.lvWhatAutho);

		AdapterItemString adapter = new AdapterItemString(this, items);
		adapter.setCallbackListener(new AdapterItemString.OnCallbackListener() {
			@Override
			public void onItemStringClick(int position) {

					// position indexes itemsVendors, the same list the adapter shows. The field is
					// filled first because getBarcodeByVendor reads the article from etVendor.
					etVendor.setText(itemsVendors.get(position));
					etVendor.setSelection(etVendor.getText().toString().length());
					
					getBarcodeByVendor();
					
					// The picker closes after the request starts, and the request's progress view
					// replaces the data view.
					alertList.cancel();
				
			}
		});
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);

		builder.setView(dialogView);
		alertList = builder.create();
		alertList.show();
	}



	/**************************************************
	 * СООБЩЕНИЯ
	 **************************************************/
	private void showMessage(int type, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.alert_dialog_btn, null);
		// Not cancelable, so only the OK button closes it.
		builder.setCancelable(false);

		ImageView ivPositive = view.findViewById(R.id.ivPositive);
		ImageView ivNegative = view.findViewById(R.id.ivNegative);
		ImageView ivWarning = view.findViewById(R.id.ivWarning);

		// 0 shows the success icon, 1 the error icon and 2 the warning icon; any other value
		// leaves the icons as the layout sets them.
		switch (type) {
			// УСПЕХ
			case 0:
				ivPositive.setVisibility(View.VISIBLE);
				ivNegative.setVisibility(View.GONE);
				ivWarning.setVisibility(View.GONE);
				break;
			// ОШИБКА
			case 1:
				ivPositive.setVisibility(View.GONE);
				ivNegative.setVisibility(View.VISIBLE);
				ivWarning.setVisibility(View.GONE);
				break;
			// ПРЕДУПРЕЖДЕНИЕ
			case 2:
				ivPositive.setVisibility(View.GONE);
				ivNegative.setVisibility(View.GONE);
				ivWarning.setVisibility(View.VISIBLE);
				break;
		}


		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		final LinearLayout btnOk = view.findViewById(R.id.btnOk);

		builder.setView(view);
		final AlertDialog finalAlert = builder.create();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finalAlert.cancel();
			}
		});
		finalAlert.show();
	}





	/**
	 * Same dialog as showMessage, but OK starts a fresh copy of this activity and finishes the
	 * current one, which clears both fields and both lists.
	 */
	private void showMessageEnd(int type, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.alert_dialog_btn, null);
		builder.setCancelable(false);

		ImageView ivPositive = view.findViewById(R.id.ivPositive);
		ImageView ivNegative = view.findViewById(R.id.ivNegative);
		ImageView ivWarning = view.findViewById(R.id.ivWarning);

		switch (type) {
			// УСПЕХ
			case 0:
				ivPositive.setVisibility(View.VISIBLE);
				ivNegative.setVisibility(View.GONE);
				ivWarning.setVisibility(View.GONE);
				break;
			// ОШИБКА
			case 1:
				ivPositive.setVisibility(View.GONE);
				ivNegative.setVisibility(View.VISIBLE);
				ivWarning.setVisibility(View.GONE);
				break;
			// ПРЕДУПРЕЖДЕНИЕ
			case 2:
				ivPositive.setVisibility(View.GONE);
				ivNegative.setVisibility(View.GONE);
				ivWarning.setVisibility(View.VISIBLE);
				break;
		}


		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText(title);

		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText(message);

		final LinearLayout btnOk = view.findViewById(R.id.btnOk);

		builder.setView(view);
		final AlertDialog finalAlert = builder.create();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ActivityVendorBarcode.this, ActivityVendorBarcode.class));
				finish();
				
				finalAlert.cancel();
			}
		});
		finalAlert.show();
	}





	/**
	 * Asks whether to attach the unmatched scanned barcode to the current article.
	 */
	public void showMaessageBtn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.alert_dialog_btns_2, null);
		builder.setCancelable(false);

		TextView tvTitle = view.findViewById(R.id.tvTitle);
		tvTitle.setText("Штрихкод не найден в списке");

		TextView tvMessage = view.findViewById(R.id.tvMessage);
		tvMessage.setText("Добавить (сопоставить) отсканированный штрихкод к артикулу?");

		// btnNo only closes the dialog. btnYes sends the barcode.
		final LinearLayout btnNo = view.findViewById(R.id.btnNo);
		final LinearLayout btnYes = view.findViewById(R.id.btnYes);

		builder.setView(view);
		final AlertDialog finalAlert = builder.create();
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				

				finalAlert.cancel();

			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the article from etVendor and the barcode from etBarcode, which still
				// holds the scan.
				sendBarcodeToVendor();
				
				finalAlert.cancel();
			}
		});

		finalAlert.show();
	}


	/**
	 * Returns whether the device is online; when it is not, it shows the warning itself, so
	 * callers only need to stop.
	 */
	private boolean CheckInternet() {
		// ПРОВЕРКА ИНТЕРНЕТА
		if (function.isOnline(this)) {
			return true;
		} else {
			showMessage(2, "Отсутствует подключение к интернету", "Восстановите соединение и повторите действие еще раз");
			return false;
		}
	}


	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing, so the activity keeps its
		// fields and lists.
		this.moveTaskToBack(true);
	}
}
