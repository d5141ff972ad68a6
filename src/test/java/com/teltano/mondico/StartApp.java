package com.teltano.mondico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.models.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host (README): a first launch, run until the main looper rests. It prints
 * what the screen shows, saves it as target/mondico-start.png and checks that it ends on the home
 * screen with the guest visitor connected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class StartApp {

    @Test
    public void startReachesTheGuestHomeScreen() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launch();
        String screen = host.describe();
        StringBuilder categories = new StringBuilder("Categories:");
        for (Category category : activity.getListCategory()) {
            categories.append(' ').append(category.getName()).append(" (").append(category.getAllCard().size()).append(')');
        }
        System.out.println("=== Mondico, first start ===\n" + screen + categories);
        host.savePng(new File("target/mondico-start.png"));

        assertEquals(activity.getString(R.string.guest), Person.currentPerson.getFirstName());
        assertTrue(screen, screen.contains("Toast: " + activity.getString(R.string.hello, activity.getString(R.string.guest))));
        assertTrue(screen, screen.contains(activity.getString(R.string.home_text_second)));
        assertEquals(6, activity.getListCategory().size());
        assertFalse(activity.getListCategory().get(0).getAllCard().isEmpty());
    }
}
