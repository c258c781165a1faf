/*
 * Registration screen that also tries to sign in automatically. On creation it reads a saved email
 * and password from the private preferences file. When both are present it starts a LoginTask and
 * posts a CancelThread for it to run 20 seconds later. Otherwise the user fills in email, name,
 * two passwords and a country picked from a CountryPicker dialog, and the register button runs
 * registerNewUser. A text link opens MainActivity and finishes this screen.
 */
package sbuild.fastgame.imbetterthanu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import java.util.Calendar;

import sbuild.fastgame.imbetterthanu.Controller.CancelThread;
import sbuild.fastgame.imbetterthanu.Controller.LoginTask;
import sbuild.fastgame.imbetterthanu.Controller.RegisterTask;

public class RegisterActivity extends AppCompatActivity {

    EditText edt_email, edt_pass1, edt_pass2, edt_name;
    SharedPreferences pre;
    /**
     * Created when the activity object is constructed, so realTime is the hour at that moment, not
     * at each later use.
     */
    Calendar calendar = Calendar.getInstance();
    int realTime;

    private Handler handler = new Handler();
    private CancelThread taskCanceler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        edt_email = (EditText) findViewById(R.id.edt_register_email);
        edt_pass1 = (EditText) findViewById(R.id.edt_register_pass1);
        edt_pass2 = (EditText) findViewById(R.id.edt_register_pass2);
        edt_name = (EditText) findViewById(R.id.edt_register_name);
        // HOUR_OF_DAY runs 0 to 23, so the second image replaces the first from 14:00 on; at 13:59
        // the hour is 13 and the first image stays.
        realTime = calendar.get(Calendar.HOUR_OF_DAY);
        if (realTime > 13) {
            findViewById(R.id.iv_register_2).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_register_1).setVisibility(View.GONE);
        }
        pre = getSharedPreferences("userInfor", MODE_PRIVATE);
        String email = pre.getString("email", null);
        String pass = pre.getString("pass", null);
        // The password itself never reaches the log; only "***" or null is printed.
        Log.e("share", email + ":" + (pass != null ? "***" : null));
        // Both keys must be non-null; logout in UserOptionActivity writes null to both, so after
        // logout this branch is skipped and the form is shown.
        if (email != null && pass != null){
            LoginTask task = new LoginTask(RegisterActivity.this, email, pass);
            taskCanceler = new CancelThread(task);
            // The canceler is posted before the task starts, so the 20000 ms count begins no later
            // than the login itself.
            handler.postDelayed(taskCanceler, 20000);
            task.execute();
        }

        findViewById(R.id.bt_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerNewUser();
            }
        });

        findViewById(R.id.tv_moveToSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
            }
        });

        // Assigned here although the field is declared below onCreate; the listener reads the same
        // field, so dismiss acts on the dialog that was shown.
        picker = CountryPicker.newInstance("Select Country");  // dialog title
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                EditText et_country = (EditText) findViewById(R.id.edt_register_country);
                et_country.setText(name);
                picker.dismiss();
            }
        });

        findViewById(R.id.edt_register_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            }
        });

    }

    /**
     * Set in onCreate before any click listener can use it.
     */
    CountryPicker picker;

    /**
     * Checks run in a fixed order and the first failure shows its toast and stops, so only one
     * message appears per tap; only when every check passes is a RegisterTask started.
     */
    private void registerNewUser() {
        String email = edt_email.getText().toString().trim();
        String pass1 = edt_pass1.getText().toString();
        String pass2 = edt_pass2.getText().toString();
        String name = edt_name.getText().toString().trim();
        String country = ((EditText) findViewById(R.id.edt_register_country)).getText().toString();

        if (!isValidEmail(email)) {
            Toast.makeText(RegisterActivity.this, R.string.noti_email1, Toast.LENGTH_SHORT).show();
        } else if (name.equals("") || name.length() > 20) {
            Toast.makeText(RegisterActivity.this, R.string.noti_name, Toast.LENGTH_SHORT).show();
        } else if (!pass1.equals(pass2)) {
            Toast.makeText(RegisterActivity.this, R.string.notipass1, Toast.LENGTH_SHORT).show();
        } else if (pass1.length() < 6) {
            Toast.makeText(RegisterActivity.this, R.string.notipass2, Toast.LENGTH_SHORT).show();
        } else if (country.equals("")) {
            Toast.makeText(RegisterActivity.this, R.string.country_noti, Toast.LENGTH_SHORT).show();
        } else {
            // pass2 equals pass1 at this point, so either could be sent.
            RegisterTask registerTask = new RegisterTask(RegisterActivity.this, name, pass2, email, country);
            registerTask.execute();
        }
    }


    private boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty is true for null and "", so the pattern matcher only sees non-empty
        // input.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


}
