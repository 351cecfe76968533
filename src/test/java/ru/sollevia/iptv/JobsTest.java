package ru.sollevia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job (J1-J19), each through the app as it is joined. */
public class JobsTest extends AppTestCase {

    @Test
    public void j1StartFindsMacAndVersionAndOpensTvScreen() {
        launch();
        assertEquals("1.15.36", AppDelegate.Version);
        assertTrue(AppDelegate.MacAddress, AppDelegate.MacAddress.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(R.style.AppTheme, (int) field(activity, "themeId"));
        assertTrue(fragment().isVisible());
    }
}
