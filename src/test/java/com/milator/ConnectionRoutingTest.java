/*
 * Checks which screen and dialog the app shows for each kind of connection: no network, the plug's
 * own Wi-Fi, an ordinary Wi-Fi, or mobile data. It also checks that a second bound session
 * receives the service's replies. Each test sets the host's network before starting it, through
 * the start helper.
 */
package com.milator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.milator.fragment.DeviceControlFragment;
import com.milator.fragment.DeviceSetupFragment;
import com.milator.services.DeviceService;
import com.milator.services.device.command.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import unnamed.DeviceMessage;
import unnamed.DeviceRequest;
import unnamed.DeviceServiceConnection;

public class ConnectionRoutingTest extends AppCase {

    private void start(String ssid, boolean mobile) {
        host.setNetwork(ssid, mobile);
        host.start();
    }

    private String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void withoutNetworkTheDialogsExitClosesTheAppAndStopsTheService() {
        start(null, false);
        assertEquals(text(R.string.message_no_connection), host.getDialogMessage());
        // The negative button is the no-connection dialog's only way out; the test then expects
        // the activity to be finishing and DeviceService to be the next stopped service.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.getActivity().isFinishing());
        assertEquals(DeviceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void thePlugsOwnWifiOpensTheSetupScreen() {
        // The test expects this SSID to lead to the setup screen, while HOME leads to the control
        // screen.
        start("WeMo.Switch.B2C", false);
        assertTrue(host.describe(), host.getScreen() instanceof DeviceSetupFragment);
    }

    @Test
    public void otherWifiOpensTheControlScreen() {
        start(HOME, false);
        assertTrue(host.describe(), host.getScreen() instanceof DeviceControlFragment);
        assertNull(host.getDialogMessage());
    }

    @Test
    public void mobileDataWarnsUntilTurnedOff() {
        start(null, true);
        assertEquals(text(R.string.message_need_local), host.getDialogMessage());
        assertTrue(host.getScreen() instanceof DeviceControlFragment);
        // The neutral button stores the don't-show flag; a fresh Host started on mobile data then
        // shows the control screen with no dialog, so the flag outlives the first host.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        host.stop();
        host = new Host();
        start(null, true);
        assertTrue(host.getScreen() instanceof DeviceControlFragment);
        assertNull(host.getDialogMessage());
    }

    @Test
    public void everyBoundSessionHearsTheService() {
        start(HOME, false);
        List<DeviceMessage> heard = new ArrayList<>();
        DeviceServiceConnection second = new DeviceServiceConnection();
        // Messages reach this list through the second session's own response handler, separate
        // from the one the screen uses.
        second.getSession().setResponseHandler(heard::add);
        second.bind(host.getActivity(), null);
        host.idle();
        second.getSession().sendRequest(new DeviceRequest(MessageType.REQUEST_DEVICE_LIST));
        host.idle();
        second.unbind(host.getActivity());
        // Only the last message heard is checked, so any earlier ones are ignored; it must have
        // the type of the request sent.
        assertEquals(MessageType.REQUEST_DEVICE_LIST, heard.get(heard.size() - 1).getType());
    }
}
