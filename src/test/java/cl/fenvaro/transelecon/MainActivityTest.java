package cl.fenvaro.transelecon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void sinSesionAbreLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent abierta = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), abierta.getComponent().getClassName());
    }
}
