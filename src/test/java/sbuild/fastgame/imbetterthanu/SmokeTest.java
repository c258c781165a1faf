package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void savedCredentialsSignInOnLaunch() throws Exception {
        final TestSupport.User u = new TestSupport.User("Vietnam");
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfor", Context.MODE_PRIVATE).edit()
                .putString("email", u.email).putString("pass", TestSupport.PASS).commit();
        final RegisterActivity a = TestSupport.start(RegisterActivity.class, new Intent());
        TestSupport.waitUntil("sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals(UserOptionActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
        assertEquals(u.id, CONSTANT.USER_ID);
    }
}
