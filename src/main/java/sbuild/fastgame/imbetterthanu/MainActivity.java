/*
 * Login screen that checks its email and password fields before passing them to LoginTask. It also
 * has a forgot-password panel, toggled by a link, whose email must match the platform email
 * pattern before ForgotPassTask runs. One of two register images is chosen by the hour of day.
 */
package sbuild.fastgame.imbetterthanu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

import sbuild.fastgame.imbetterthanu.Controller.ForgotPassTask;
import sbuild.fastgame.imbetterthanu.Controller.LoginTask;

public class MainActivity extends AppCompatActivity {
    EditText edt_email, edt_pass;
    Calendar calendar = Calendar.getInstance();
    /**
     * Hour of day (0 to 23), read once when the screen is created.
     */
    int realTime;
    boolean isChangePass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        edt_email = (EditText) findViewById(R.id.edt_login_email);
        edt_pass = (EditText) findViewById(R.id.edt_login_pass);
        realTime = calendar.get(Calendar.HOUR_OF_DAY);
        // From 14:00 on the second image replaces the first; at 13:59 the hour is 13 and the
        // layout defaults stay.
        if(realTime>13)
        {
            findViewById(R.id.iv_register_2).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_register_1).setVisibility(View.GONE);
        }
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLogin();
            }
        });

        findViewById(R.id.tv_login_forgotpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isChangePass){
                    findViewById(R.id.layout_forgot).setVisibility(View.VISIBLE);
                }
                else{
                    findViewById(R.id.layout_forgot).setVisibility(View.GONE);
                }
                // Flips the flag so the next tap does the opposite; it starts false, so the first
                // tap shows the panel.
                isChangePass = isChangePass ? false:true;
            }
        });

        findViewById(R.id.bt_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = ((EditText)findViewById(R.id.edt_forgot)).getText().toString().trim();
                if(isValidEmail(email)){
                    new ForgotPassTask(MainActivity.this,email).execute();
                }
                else{
                    Toast.makeText(MainActivity.this, R.string.noti_email1, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setLogin() {
        String pass = edt_pass.getText().toString();
        String email = edt_email.getText().toString().trim();
        // Only the email is trimmed, so a whitespace-only email counts as empty, while a password
        // of spaces passes on to LoginTask.
        if (pass.equals("") || email.equals("")) {
            Toast.makeText(this, R.string.empty, Toast.LENGTH_SHORT).show();
        } else {
            new LoginTask(this, email, pass).execute();
        }
    }

    /**
     * Empty or null input fails before the pattern check; the whole string must match
     * Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
