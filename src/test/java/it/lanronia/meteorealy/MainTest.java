package it.lanronia.meteorealy;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainTest extends AppTest {
    @Test
    public void openTheApp() {
        main m = launch();
        assertTrue(shown(m._panelcitta.getObject()));
        assertFalse(shown(m._panelmain.getObject()));
        assertTrue(m._panelcookies.getVisible());
    }
}
