/*
 * Checks GameControls and TouchRouter without views, in the 1280x720 control space. The sink
 * records every event as type,code,value and returns accept, so a test can make sending fail;
 * taken drains the record, so each assertion sees only the events since the previous one.
 */
package dev.miveno.nativehost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules under the on-screen controls and the surface's touches. */
public class ControlRulesTest {
    private final List<String> sent = new ArrayList<>();
    private boolean accept = true;

    private GameControls controls(ControlConfig config) {
        return new GameControls(config, (type, code, value) -> {
            sent.add(type + "," + code + "," + value);
            return accept;
        });
    }

    private List<String> taken() {
        List<String> events = new ArrayList<>(sent);
        sent.clear();
        return events;
    }

    @Test public void fingersOnOneButtonShareOnePress() {
        GameControls controls = controls(new ControlConfig());
        controls.down(1, 1120, 440);
        controls.down(2, 1130, 450);
        controls.up(1);
        // The second finger on the same button adds no press, and lifting the first sends no
        // release while the second still holds it.
        assertEquals(List.of("2,0,1"), taken());
        controls.up(2);
        assertEquals(List.of("2,0,0"), taken());
        controls.down(3, 1220, 555);
        controls.up(3);
        assertEquals(List.of("0,32,1", "0,32,0"), taken());
    }

    @Test public void aimAndSprintToggleByTapUnlessHeld() {
        GameControls controls = controls(new ControlConfig());
        controls.down(1, 1000, 500);
        controls.up(1);
        controls.down(1, 420, 570);
        controls.up(1);
        // With the default toggles, a tap turns aim on and sprint on with presses only, and a
        // second tap on aim sends its release.
        assertEquals(List.of("2,2,1", "0,16,1"), taken());
        controls.down(1, 1000, 500);
        controls.up(1);
        assertEquals(List.of("2,2,0"), taken());

        ControlConfig held = new ControlConfig();
        held.aimToggle = false;
        controls = controls(held);
        taken();
        controls.down(1, 1000, 500);
        controls.up(1);
        // With aimToggle false the same tap sends press and release, so aim is held only while
        // touched.
        assertEquals(List.of("2,2,1", "2,2,0"), taken());
    }

    @Test public void joystickKeysEngagePastThirtyPercentAndHoldAboveEighteen() {
        GameControls controls = controls(new ControlConfig());
        controls.down(1, 180, 550);
        controls.move(1, 180 + 84 * .25f, 550);
        assertEquals(List.of(), taken());
        controls.move(1, 180 + 84 * .35f, 550 - 84 * .35f);
        // Centre 180,550 with an 84 reach: a quarter of it engages nothing, while 35% right and up
        // engages two keys, sorted so their order does not matter.
        assertEquals(List.of("0,68,1", "0,87,1"), taken().stream().sorted().toList());
        controls.move(1, 180 + 84 * .25f, 550 - 84 * .1f);
        // Falling to 10% upward releases that key, while 25% sideways stays above the 18% hold
        // line; joyDx follows the finger.
        assertEquals(List.of("0,87,0"), taken());
        assertEquals(84 * .25f, controls.joyDx, 1e-3);
        controls.move(1, 180 + 84 * .1f, 550);
        assertEquals(List.of("0,68,0"), taken());
        controls.move(1, 180 + 500, 550);
        assertEquals(84, controls.joyDx, 1e-3);
        controls.up(1);
        assertEquals(List.of("0,68,1", "0,68,0"), taken());
        assertEquals(0, controls.joyDx, 0);
    }

    @Test public void lookDragSendsScaledMotionAndKeepsFractions() {
        ControlConfig config = new ControlConfig();
        config.sensitivity = .3f;
        config.invertY = true;
        GameControls controls = controls(config);
        controls.down(1, 640, 400);
        controls.move(1, 642, 402);
        // The first small move sends nothing, so scaled motion under one unit is held back; after
        // the second move a single negative step appears with invertY set.
        assertEquals(List.of(), taken());
        controls.move(1, 644, 404);
        assertEquals(List.of("1,1,-1"), taken());
    }

    @Test public void vehicleSteeringSlidesBetweenLeftAndRight() {
        GameControls controls = controls(new ControlConfig(true));
        controls.down(1, 170, 560);
        controls.move(1, 310, 560);
        controls.up(1);
        // In the vehicle profile one finger sliding from left to right releases the first key
        // before pressing the second.
        assertEquals(List.of("0,65,1", "0,65,0", "0,68,1", "0,68,0"), taken());
    }

    @Test public void failedSendCancelsEverythingHeld() {
        GameControls controls = controls(new ControlConfig());
        controls.down(1, 1120, 440);
        accept = false;
        controls.down(2, 1220, 555);
        // When a send returns false, a type 3 event follows and nothing stays held: no pointers,
        // and held reports false.
        assertEquals(List.of("2,0,1", "0,32,1", "3,0,0"), taken());
        assertFalse(controls.held(1000));
        assertEquals(0, controls.pointers());
    }

    @Test public void placeKeepsTheScaledButtonOnScreenBelowTheToolbar() {
        ControlLayout.Button fire = ControlLayout.copyDefaults(false)[0];
        // The expected values fit a scaled radius of 52 under a top bound of 90: 52 × 1.3 = 67.6
        // and 90 + 67.6 = 157.6; at scale 1, x stops at 1280 − 52 = 1228 and a NaN y lands on 142.
        ControlLayout.place(fire, 0, 0, 1.3f);
        assertEquals(67.6f, fire.x, 1e-3);
        assertEquals(157.6f, fire.y, 1e-3);
        ControlLayout.place(fire, 5000, Float.NaN, 1f);
        assertEquals(1228, fire.x, 1e-3);
        assertEquals(142, fire.y, 1e-3);
    }

    private static int[] event(TouchRouter.Event event) {
        return new int[] {event.kind, event.x, event.y};
    }

    @Test public void touchRouterFitsMapsAndOwnsOnePointer() {
        // fit keeps a 16:9 area inside the size: a height of 1080 gives a width of 1920, a width
        // of 1000 gives 562 (562.5 rounded down), and a zero side still yields 1 by 1.
        assertArrayEquals(new int[] {1920, 1080}, TouchRouter.fit(2400, 1080));
        assertArrayEquals(new int[] {1000, 562}, TouchRouter.fit(1000, 1000));
        assertArrayEquals(new int[] {1, 1}, TouchRouter.fit(0, 500));

        TouchRouter touch = new TouchRouter();
        // A 640x360 view maps to 1280x720 by doubling: x 640 lies outside and gives no event,
        // while 320,180 maps to 640,360.
        assertNull(touch.down(1, 640, 360, 640, 360));
        assertArrayEquals(new int[] {0, 640, 360}, event(touch.down(1, 320, 180, 640, 360)));
        assertNull(touch.down(2, 10, 10, 640, 360));
        assertArrayEquals(new int[] {1, 1279, 0}, event(touch.move(1, 700, -5, 640, 360)));
        assertNull(touch.move(2, 10, 10, 640, 360));
        assertNull(touch.up(2, 10, 10, 640, 360));
        // An up with a NaN x keeps the last position and reports kind 3, the kind that cancel also
        // uses.
        assertArrayEquals(new int[] {3, 1279, 0}, event(touch.up(1, Float.NaN, 0, 640, 360)));
        assertNull(touch.cancel());
        touch.down(4, 1, 1, 640, 360);
        assertArrayEquals(new int[] {3, 2, 2}, event(touch.cancel()));
        assertEquals(-1, touch.active());
    }
}
