/*
 * Lets the user redeem a promo code tied to a Google account. On creation it opens the account
 * chooser. The chosen account name comes back through onActivityResult, which starts a server
 * check using whatever code is held at that moment; on first launch that code is empty. A text
 * watcher keeps the code field in four-character groups split by dashes. The check posts the code
 * and account as JSON on a worker thread. On a successful, unexpired reply it writes the
 * subscription fields into the shared application object, shows an alert on the UI thread and
 * closes the activity.
 */
package ca.quanebex.damma;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SubscriptionPromoActivity extends Activity {
    /**
     * Matched in onActivityResult to recognise the reply from the account chooser started by
     * chooseUserAccount.
     */
    public static final int ChooseAccountRequestCode = 22;

    /**
     * Refreshed from the text field on each button press. It stays empty when the check runs
     * straight after account selection, and every empty-code branch below then treats the reply as
     * an existing subscription for the account.
     */
    private String promo_id = "";
    /**
     * Empty until the chooser returns a name; chooseUserAccount only launches the chooser while it
     * is empty.
     */
    private String user_account = "";

    private EditText editText;

    /**
     * The application object, cast so the subscription fields and alert helper can be shared with
     * the rest of the app.
     */
    private GlobalsLib Globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_promo);
        Globals = ((GlobalsLib) this.getApplicationContext());
        editText = (EditText) findViewById(R.id.promo_code_text_view);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Calling setText inside this method fires the watcher again on the rewritten text, so
            // each branch must leave text that the next pass accepts unchanged.
            @Override
            public void afterTextChanged(Editable s) {
                int currentCursorPosition = editText.getSelectionStart();
                String currentText = editText.getText().toString();

                // Typing the fourth, ninth or fourteenth character at the end appends a dash,
                // giving the XXXX-XXXX-XXXX-XXXX layout. For example, "ABCD" with the cursor at 4
                // becomes "ABCD-" with the cursor at 5.
                if ((currentText.length() == 4 && currentCursorPosition == 4)
                        || (currentText.length() == 9 && currentCursorPosition == 9)
                        || (currentText.length() == 14 && currentCursorPosition == 14)) {
                    String newText =currentText + "-";
                    editText.setText(newText);
                    editText.setSelection(editText.getText().length()); // move cursor to end
                } else {
                    // Walks back from just before the cursor looking for a dash. prevLastDash
                    // becomes the index after that dash, or 0 if there is none.
                    int previous = currentCursorPosition - 1, prevLastDash = -1, nextLastDash = -1;

                    while (previous > 0) {
                        if (prevLastDash != -1)
                            break;
                        if (currentText.charAt(previous - 1) == '-') {
                            prevLastDash = previous;
                        }
                        previous--;
                    }
                    if(prevLastDash == -1) {
                        prevLastDash = 0;
                    }

                    // Resumes from where the backward walk stopped and looks ahead for the next
                    // dash; nextLastDash ends one before it, or at the text length.
                    while ((previous + 1) < currentText.length()) {
                        if (nextLastDash != -1)
                            break;
                        if (currentText.charAt(previous + 1) == '-') {
                            nextLastDash = previous;
                        }
                        previous++;
                    }
                    if(nextLastDash == -1) {
                        nextLastDash = currentText.length();
                    }
                    boolean waitForCursor = false;
                    // A group shorter than four characters between the two bounds means the user
                    // is still filling it, so no character is removed.
                    if(prevLastDash == nextLastDash) {
                        waitForCursor = false;
                    } else if (nextLastDash - prevLastDash < 4) {
                        // state requiring more data
                        waitForCursor = true;
                    }

                    // disallow adding in the middle of the interval
                    if (!waitForCursor) {
                        // Removes the character just typed when it pushed a group past four and
                        // displaced a dash slot. Example: typing X at index 2 of "ABCD-EFGH" gives
                        // "ABXCD-EFGH" with the cursor at 3. The bounds are 0 and 4, so the gap is
                        // not below four. charAt(4) is 'D', so X is cut and the text returns to
                        // "ABCD-EFGH" with the cursor at 2.
                        if ((currentText.length() > 4 && currentCursorPosition > 0 && currentCursorPosition <=5 && currentText.charAt(4) != '-')
                                || (currentText.length() > 8 && currentCursorPosition > 0 && currentCursorPosition <=9 && currentText.charAt(8) != '-')
                                || (currentText.length() > 13 && currentCursorPosition > 0 && currentCursorPosition <=14 && currentText.charAt(13) != '-')) {
                            String newText = currentText.substring(0, currentCursorPosition - 1)
                                    + currentText.substring(currentCursorPosition);
                            editText.setText(newText);
                            editText.setSelection(currentCursorPosition - 1);
                        }
                    }
                }
            }
        });

        // Opens the chooser at once, so the account is normally known before the first button
        // press.
        chooseUserAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enables the button whatever the result, since the button press disables it before it
        // may launch the chooser.
        findViewById(R.id.promo_code_btn).setEnabled(true);
        // On success the account name is stored and a check starts with the current promo_id.
        if (requestCode == ChooseAccountRequestCode && resultCode == RESULT_OK) {
            // 2. get result from account selection dialog
            user_account = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
            checkPromoSubscriptionValidity();
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling leaves user_account empty, so the next button press opens the chooser
            // again.
            Globals.ShowAlert(this, getResources().getString(R.string.select_account_alert));
        }
    }

    public void chooseUserAccount()
    {
        if(user_account.isEmpty()) {
            // 1. launch account select dialog
            Intent intent = null;
            // API 23 and later use the seven-argument overload; older versions use the
            // eight-argument one with the boolean flag. Both restrict the chooser to Google
            // accounts.
            if (Build.VERSION.SDK_INT >= 23) {
                intent = AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"}, null,
                        null, null, null);
            } else {
                intent = AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"}, false,
                        null, null, null, null);
            }
            startActivityForResult(intent, ChooseAccountRequestCode);
        }
    }

    public void setPromoID(String id)
    {
        editText.setText(id);
    }

    private void checkPromoSubscriptionValidity() {
        // Captured as finals so the worker thread uses the values as they were when the check
        // started.
        final String promo_id_check = this.promo_id;
        final String user_account_check = this.user_account;
        final Context context = this;

        // A new single-thread executor is created for each check.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                int responseCode;
                try {
                    url = new URL("https://promo-server.example/webact/activate.php");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection == null) {
                        return;
                    }

                    // JSONObject.quote escapes and wraps each value, so quotes in the code or
                    // account name cannot break the JSON.
                    String data = "{\"progCode\":\"yoyo\",\"serialNo\":"+JSONObject.quote(promo_id_check)+",\"accountId\":"+JSONObject.quote(user_account_check)+"}";
                    byte[] postData = null;
                    // StandardCharsets needs API 19, so older versions fall back to the platform
                    // default charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        postData = data.getBytes(StandardCharsets.UTF_8);
                    } else {
                        postData = data.getBytes();
                    }

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Computed from the encoded bytes, not the string length, so multi-byte
                    // characters are counted correctly.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        writer.write(postData);
                    } finally {
                        writer.close();
                    }

                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    // Any status other than 200 is reported as no connection.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        // The first line is appended before the loop, so an empty body yields
                        // "null\n". The JSON parse then throws, and the catch below swallows it.
                        sb.append(br.readLine()).append("\n");
                        while ((output = br.readLine()) != null) {
                            sb.append(output).append("\n");
                        }
                        br.close();
                        output = sb.toString();

                        JSONObject jObject = null;
                        try {
                            jObject = new JSONObject(output);
                            // A missing or non-boolean "success" field throws and ends the branch
                            // silently.
                            boolean serviceEnabled = jObject.getBoolean("success");
                            // if true, then ok
                            if (serviceEnabled) {
                                // success
                                setResult(RESULT_OK);
                                String expiry = jObject.getString("expiry");
                                String date_format = "yyyy-MM-dd";
                                SimpleDateFormat dateFormat = new SimpleDateFormat(date_format, Locale.getDefault());
                                Date today_date = new Date();
                                Globals.subscription_expiry_date = expiry;
                                // The start date is set to today only when a code was entered. An
                                // existing-subscription lookup keeps the stored date.
                                Globals.subscription_date = promo_id_check.isEmpty() ? Globals.subscription_date : dateFormat.format(today_date);
                                Globals.subscribe_type = "promo";
                                // With no code entered, the serial number reported by the server
                                // becomes the subscription id and is shown in the field.
                                Globals.subscription_id = !promo_id_check.isEmpty() ?  promo_id_check : jObject.getString("serialNo");
                                Globals.user_account = user_account_check;

                                // Parsed with the same yyyy-MM-dd pattern, so the expiry is
                                // midnight at the start of that day.
                                Date expiry_date = dateFormat.parse(expiry);
                                if(promo_id_check.isEmpty()) { // set promo id UI if player's existing subscription
                                    setPromoID(Globals.subscription_id);
                                }
                                if (expiry_date.getTime() < today_date.getTime()) {
                                    // expired
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Globals.ShowAlert((Activity)context, getResources().getString(R.string.purchase_timeout));
                                        }
                                    });
                                } else {
                                    // Only reached when the expiry is not in the past.
                                    Globals.ModifyJson_SetSubscription();
                                    if(promo_id_check.isEmpty()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Globals.ShowAlert((Activity)context, getResources().getString(R.string.previous_purchased_congrat));
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Globals.ShowAlert((Activity) context, getResources().getString(R.string.purchase_congrat));
                                            }
                                        });
                                    }
                                    // Waits one second on the worker thread before the activity is
                                    // closed.
                                    Thread.sleep(1000);
                                    finish();
                                }
                            } else {
                                // fail: invalid user input // Not at trial mode (user trying subscription check)
                                if(!promo_id_check.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Globals.ShowAlert((Activity)context, getResources().getString(R.string.failed_promo_subscription));
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        // no connection
                        findViewById(R.id.promo_code_btn).setEnabled(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Globals.ShowAlert((Activity)context, getResources().getString(R.string.no_internet_connection));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after the request completes or an IOException is caught; the early
                // return when no connection object is available skips it.
                enablePromoBtn();
            }
        });
    }

    public void enablePromoBtn() {
        // Posts to the main looper, so it can be called from the worker thread. The button comes
        // back 1.5 seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.promo_code_btn).setEnabled(true);
            }
        }, 1500);
    }

    /**
     * Disables the button first. The chooser path, the missing-code alert and the server check
     * each re-enable it later.
     */
    public void onPromoSubscriptionBtnClick(View _button)
    {
        findViewById(R.id.promo_code_btn).setEnabled(false);
        promo_id = editText.getText().toString();
        if(user_account.isEmpty()) {
            chooseUserAccount();
        }
        else if (promo_id.length() == 0) {
            Globals.ShowAlert(this, getResources().getString(R.string.promo_code_is_missing));
            enablePromoBtn();
        } else {
            checkPromoSubscriptionValidity();
        }
    }
}
