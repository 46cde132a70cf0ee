/*
 * Stand-in for a phone that vibrates: the emulator's own device refuses every vibration, so the
 * game would never offer its vibration choices. This one prints each duration it is asked for and
 * answers that it vibrated.
 */
package device;

import org.microemu.device.j2se.J2SEDevice;

public class VibratingDevice extends J2SEDevice {
    public boolean vibrate(int duration) {
        System.out.println("vibrate " + duration + " ms");
        return true;
    }
}
