/*
 * Minimal dial-pad activity built entirely in code: a title, a number field, a call button and a
 * clear button stacked vertically. When launched with ACTION_DIAL it fills the field from the
 * intent's URI. The call button sends the field's trimmed text as an ACTION_CALL tel: URI once
 * CALL_PHONE is granted. The only state is the views held in fields; the field is read at click
 * time, so its content then decides what is dialed.
 */
package com.calrodor.calllogapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * DialerActivity - простой интерфейс для набора номера
 * Требуется чтобы наше приложение могло стать default dialer
 */
public class DialerActivity extends Activity {
    /**
     * Kept as a field because the click handlers and makeCall read and change it after onCreate
     * returns.
     */
    private EditText phoneNumberInput;
    private Button callButton;
    private TextView displayText;
    private Button deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Создаём простой UI программно (без XML)
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        // setPadding takes raw pixels, not dp, so this spacing shrinks on denser screens.
        mainLayout.setPadding(40, 40, 40, 40);
        mainLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

        // Заголовок
        TextView titleText = new TextView(this);
        titleText.setText("Набор номера");
        titleText.setTextSize(28);
        titleText.setTextColor(Color.parseColor("#2196F3"));
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 0, 0, 30);
        mainLayout.addView(titleText);

        // Поле ввода номера
        phoneNumberInput = new EditText(this);
        phoneNumberInput.setHint("+375 (XX) XXX-XX-XX");
        phoneNumberInput.setTextSize(20);
        phoneNumberInput.setPadding(20, 20, 20, 20);
        phoneNumberInput.setBackgroundColor(Color.WHITE);
        phoneNumberInput.setTextColor(Color.BLACK);
        mainLayout.addView(phoneNumberInput);

        // Кнопка позвонить
        callButton = new Button(this);
        callButton.setText("📞 Позвонить");
        callButton.setBackgroundColor(Color.parseColor("#4CAF50"));
        callButton.setTextColor(Color.WHITE);
        callButton.setTextSize(20);
        callButton.setPadding(20, 20, 20, 20);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });
        mainLayout.addView(callButton);

        // Кнопка очистить
        deleteButton = new Button(this);
        deleteButton.setText("✕ Очистить");
        deleteButton.setBackgroundColor(Color.parseColor("#F44336"));
        deleteButton.setTextColor(Color.WHITE);
        deleteButton.setTextSize(16);
        deleteButton.setPadding(20, 10, 20, 10);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the number field; nothing else is reset.
                phoneNumberInput.setText("");
            }
        });
        mainLayout.addView(deleteButton);

        // Если пришли с intent ACTION_DIAL - заполняем номер
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            // Only ACTION_DIAL fills the field; a launch with any other action, or with no data
            // URI, starts empty.
            if (Intent.ACTION_DIAL.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // For tel:12345 the scheme-specific part is 12345, returned percent-decoded,
                    // so an encoded %23 shows as #.
                    String number = uri.getSchemeSpecificPart();
                    phoneNumberInput.setText(number);
                }
            }
        }

        setContentView(mainLayout);
        System.err.println("[DialerActivity] Created");
    }

    private void makeCall() {
        // Trimming makes a field that holds only spaces count as empty.
        String number = phoneNumberInput.getText().toString().trim();
        if (number.isEmpty()) {
            phoneNumberInput.setError("Введите номер");
            return;
        }

        // Используем ACTION_CALL для звонка. Encoded, so a '#' in a service code stays in the number.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Example: *100# becomes tel:*100%23, because Uri.encode keeps * and digits but escapes #,
        // which would otherwise start a URI fragment and be cut from the number.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
        // ACTION_CALL places the call without a confirmation step and requires the CALL_PHONE
        // permission, without which startActivity throws SecurityException: it is asked for instead.
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the method returns without calling, so once the permission is
            // granted the user taps the call button again to place the call.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        startActivity(callIntent);

        System.err.println("[DialerActivity] Calling: " + number);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.err.println("[DialerActivity] Destroyed");
    }
}
