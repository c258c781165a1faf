/*
 * Main menu shown after sign-in. onCreate opens a socket to the server's /exiting path, binds the
 * profile views and wires the listeners: avatar change, rank refresh, status editing, a context
 * menu, and three mode buttons whose choice is kept in chosenMode and read by the start button.
 * Each onResume connects the socket when needed, sends SET_ID with the user id and runs a
 * UserOptionTask that fills rank, status and avatar. The scrolling background chosen by the hour
 * is stopped while the context menu is open and restarted when it closes. Logout clears the saved
 * credentials before returning to RegisterActivity.
 */
package sbuild.fastgame.imbetterthanu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sbuild.fastgame.imbetterthanu.Controller.ScollingImageView;
import sbuild.fastgame.imbetterthanu.Controller.UpdateTask;
import sbuild.fastgame.imbetterthanu.Controller.UserOptionTask;
import sbuild.fastgame.imbetterthanu.Dialog.AboutusDialog;
import sbuild.fastgame.imbetterthanu.Dialog.ChangePassDialog;
import sbuild.fastgame.imbetterthanu.Dialog.ExitDialog;
import sbuild.fastgame.imbetterthanu.Dialog.ForbeginnerDialog;
import sbuild.fastgame.imbetterthanu.Dialog.LogoDialog;

public class UserOptionActivity extends AppCompatActivity implements OnMenuItemClickListener {

    CircleImageView avatar;
    ImageView menu;
    LinearLayout change_status;
    TextView tv_name, tv_rank, tv_status;
    ScollingImageView scollingImageView;
    private Socket mSocket;
    SharedPreferences pre;
    LogoDialog logoDialog;
    /**
     * Starts at 1, so pressing start without picking a mode launches the normal game.
     */
    int chosenMode = 1;
    Calendar calendar = Calendar.getInstance();
    int realTime, rank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_option);
        pre = getSharedPreferences("userInfor", MODE_PRIVATE);
        // The intro dialog appears while this flag is false or not yet stored.
        boolean notShowDialog = pre.getBoolean("intro1", false);
        if (!notShowDialog) {
            ForbeginnerDialog dialog = new ForbeginnerDialog(UserOptionActivity.this, R.drawable.intro1, true);
            dialog.show(getFragmentManager(), "intro1");
        }
        IO.Options opts = new IO.Options();
        // forceNew asks the client for a fresh connection instead of reusing an existing one;
        // reconnection lets it retry after a drop.
        opts.forceNew = true;
        opts.reconnection = true;
        try {
            mSocket = IO.socket(CONSTANT.URL_SERVER + "/exiting", opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        avatar = (CircleImageView) findViewById(R.id.iv_avatar);
        menu = (ImageView) findViewById(R.id.bt_menu);
        change_status = (LinearLayout) findViewById(R.id.layout_change_status);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_rank = (TextView) findViewById(R.id.tv_rank);
        tv_status = (TextView) findViewById(R.id.tv_status);

        realTime = calendar.get(Calendar.HOUR_OF_DAY);
        // Same hour rule as the registration screen; the visible view is kept in scollingImageView
        // so the menu, back and item handlers stop and start the one on screen.
        if (realTime > 13) {
            findViewById(R.id.option_scollingView2).setVisibility(View.VISIBLE);
            findViewById(R.id.option_scollingView1).setVisibility(View.GONE);
            scollingImageView = (ScollingImageView) findViewById(R.id.option_scollingView2);
        } else {
            findViewById(R.id.option_scollingView1).setVisibility(View.VISIBLE);
            findViewById(R.id.option_scollingView2).setVisibility(View.GONE);
            scollingImageView = (ScollingImageView) findViewById(R.id.option_scollingView1);
        }

        // The name comes from the static CONSTANT.USERNAME, not from a request made here.
        tv_name.setText(CONSTANT.USERNAME);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap and handed the avatar view.
                logoDialog = new LogoDialog(UserOptionActivity.this, avatar);
                logoDialog.show(getFragmentManager(), "logo");
            }
        });

        findViewById(R.id.iv_update_rank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs an UpdateTask with the argument 3 and no text.
                new UpdateTask(UserOptionActivity.this, 3).execute();
            }
        });

        tv_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the status text for the edit layout; the accept and cancel buttons swap
                // them back.
                tv_status.setVisibility(View.GONE);
                change_status.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.bt_status_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is shown at once, before the UpdateTask (argument 1 plus the
                // text) finishes, and the editor closes whatever the task's outcome.
                String stt = ((EditText) findViewById(R.id.edt_status)).getText().toString().trim();
                tv_status.setText(stt);
                new UpdateTask(UserOptionActivity.this, 1, stt).execute();
                tv_status.setVisibility(View.VISIBLE);
                change_status.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.bt_status_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves tv_status unchanged; the typed text stays in the edit field for
                // next time.
                tv_status.setVisibility(View.VISIBLE);
                change_status.setVisibility(View.GONE);
            }
        });

        // fragmentManager must be set before the menu button can be used; initMenuFragment builds
        // one menu fragment that is reused on every tap.
        fragmentManager = getSupportFragmentManager();
        initMenuFragment();

        findViewById(R.id.bt_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag lookup stops a second show while the menu is already attached; the
                // background scroll is stopped before the menu opens.
                if (fragmentManager.findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    scollingImageView.stop();
                    mMenuDialogFragment.show(fragmentManager, ContextMenuDialogFragment.TAG);
                }
            }
        });

        findViewById(R.id.iv_bt_mode1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each mode button sets chosenMode and resets the other two images, so only the
                // chosen one shows its clicked drawable.
                chosenMode = 1;
                ((ImageView) findViewById(R.id.iv_bt_mode1)).setImageResource(R.drawable.optionclick1);
                ((ImageView) findViewById(R.id.iv_bt_mode2)).setImageResource(R.drawable.option2);
                ((ImageView) findViewById(R.id.iv_bt_mode3)).setImageResource(R.drawable.option3);
            }
        });

        findViewById(R.id.iv_bt_mode2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosenMode = 2;
                ((ImageView) findViewById(R.id.iv_bt_mode2)).setImageResource(R.drawable.optionclick22);
                ((ImageView) findViewById(R.id.iv_bt_mode1)).setImageResource(R.drawable.option1);
                ((ImageView) findViewById(R.id.iv_bt_mode3)).setImageResource(R.drawable.option3);
            }
        });

        findViewById(R.id.iv_bt_mode3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chosenMode = 3;
                ((ImageView) findViewById(R.id.iv_bt_mode3)).setImageResource(R.drawable.optionclick33);
                ((ImageView) findViewById(R.id.iv_bt_mode1)).setImageResource(R.drawable.option1);
                ((ImageView) findViewById(R.id.iv_bt_mode2)).setImageResource(R.drawable.option2);
            }
        });

        findViewById(R.id.bt_start_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Although default is written first, cases 2 and 3 are still matched by value; 1
                // and any other value fall to default. CONSTANT.USER_MODE is set before leaving,
                // and WinLoseActivity reads it to decide whether to emit WIN.
                switch (chosenMode) {
                    default:
                        Intent i = new Intent(UserOptionActivity.this, LoadingActivity.class);
                        i.putExtra("flag", "normal");
                        CONSTANT.USER_MODE = 1;
                        startActivity(i);

                        break;
                    case 2:
                        // Mode 2 only shows a toast and stays on this screen.
                        Toast.makeText(UserOptionActivity.this, "This mode is coming soon!", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Mode 3 sets USER_MODE to 3 and opens the friend screen instead of the
                        // loading screen.
                        Intent intent = new Intent(UserOptionActivity.this, FriendOptionActivity.class);
                        CONSTANT.USER_MODE = 3;
                        startActivity(intent);
                        break;
                }


            }
        });

    }

    @Override
    protected void onResume() {
        // Connect is skipped when already connected; SET_ID is sent on every resume, so the server
        // receives the id again after returning from a game or a reconnection.
        if (!mSocket.connected()) {
            mSocket.connect();
        }

        mSocket.emit("SET_ID", CONSTANT.USER_ID);
        // The rank, status and avatar views are refreshed on each resume, not only on first
        // creation.
        new UserOptionTask(CONSTANT.USER_ID, UserOptionActivity.this, tv_rank, tv_status, avatar).execute();
        super.onResume();
    }

    private void setNewPassword() {
        ChangePassDialog dialog = new ChangePassDialog(UserOptionActivity.this);
        dialog.show(getFragmentManager(), "changepass");
    }

    private void showAboutUs() {
        AboutusDialog dialog = new AboutusDialog(UserOptionActivity.this);
        dialog.show(getFragmentManager(), "aboutus");
    }

    @Override
    public void onBackPressed() {
        // isAdded tells whether the menu is showing; back then closes the menu and restarts the
        // scroll instead of asking to exit.
        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            scollingImageView.start();
            mMenuDialogFragment.dismiss();
        } else {
            // The exit dialog is given the socket so it can act on it.
            ExitDialog exitDialog = new ExitDialog(this, mSocket);
            exitDialog.show(getFragmentManager(), "exit");
        }
    }

    private FragmentManager fragmentManager;
    private ContextMenuDialogFragment mMenuDialogFragment;

    private void initMenuFragment() {
        MenuParams menuParams = new MenuParams();
        menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.tool_bar_height));
        menuParams.setMenuObjects(getMenuObjects());
        // With outside taps disabled, the menu closes only through an item or back, and both paths
        // restart the scroll.
        menuParams.setClosableOutside(false);
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
        mMenuDialogFragment.setItemClickListener(this);
    }

    /**
     * List order sets the positions onMenuItemClick switches on: 0 close, 1 rank, 2 change
     * password, 3 about, 4 logout.
     */
    private List<MenuObject> getMenuObjects() {
        List<MenuObject> menuObjects = new ArrayList<>();

        MenuObject close = new MenuObject();
        close.setResource(R.drawable.menu_back);

        MenuObject rank = new MenuObject("#Rank");
        rank.setResource(R.drawable.menu_rank);

        MenuObject changePass = new MenuObject("Change Password");
        changePass.setResource(R.drawable.menu_changepass);

        MenuObject aboutus = new MenuObject("About IBU");
        aboutus.setResource(R.drawable.menu_aboutus);

        MenuObject logout = new MenuObject("Logout");
        logout.setResource(R.drawable.menu_logout);

        menuObjects.add(close);
        menuObjects.add(rank);
        menuObjects.add(changePass);
        menuObjects.add(aboutus);
        menuObjects.add(logout);

        return menuObjects;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onMenuItemClick(View clickedView, int position) {
        // Runs for every item; position 0 (close) has no case, so it only restarts the scroll.
        scollingImageView.start();
        switch (position) {
            case 1:
                startActivity(new Intent(UserOptionActivity.this, RankBoardActivity.class));
                break;

            case 2:
                setNewPassword();
                break;

            case 3:
                showAboutUs();

                break;

            case 4:
                // Logout disconnects the socket before clearing the stored login.
                mSocket.disconnect();
                pre = getSharedPreferences("userInfor", MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();
                // Putting null for a key removes it from SharedPreferences, so RegisterActivity
                // finds no saved email or password and skips auto-login.
                editor.putString("email", null);
                editor.putString("pass", null);
                editor.apply();
                // finish removes this screen, so back from the registration screen does not return
                // here.
                startActivity(new Intent(UserOptionActivity.this, RegisterActivity.class));
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup
        mSocket.disconnect();
        // The socket is disconnected before super.onDestroy.
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        // Only delegates to the superclass.
        super.onStop();
    }
}
