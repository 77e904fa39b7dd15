package com.example.wifimapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void opensWithEveryView() throws Exception {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        Spinner visibility = activity.findViewById(R.id.signin_spn_visibility);
        for (int i = 0; i < 50 && visibility.getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, visibility.getCount());
        assertEquals("Everyone", visibility.getSelectedItem());
    }
}
