/*
 * Dynamic-links calls through Host. "intent" lines replace the activity's intent with a VIEW
 * intent for the URL, and checkDynamicLinks reports the deep link and invitation id joined by
 * "|||". connectToClient gives 0, 1 or 2 for no client, a disconnected one or a connected one in
 * the core extension's GOOGLE_API_CLIENT. Host sets that field to null, so every test starts at 0.
 */
package com.calledex.chandangian;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalvolio.firebase.core.MyExtension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinksTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @Test
    public void checkDynamicLinksReportsTheDeepLinkAndInvitation() {
        host.run("intent\thttps://example.page.link/?link=https://example.com/offer&invitation_id=inv42");
        // The link parameter becomes the first field and invitation_id the second.
        host.expect("dynamicLinks\tcheckDynamicLinks", "return null\nevent onDynamicLinksCheck https://example.com/offer|||inv42\n");
    }

    @Test
    public void checkDynamicLinksReportsALinkAloneAndNothingOnFailureOrWithoutALink() {
        host.run("intent\thttps://example.page.link/?link=https://example.com/offer");
        // Without invitation_id, the second field is empty.
        host.expect("dynamicLinks\tcheckDynamicLinks", "event onDynamicLinksCheck https://example.com/offer|||\n");
        host.run("intent\thttps://example.page.link/?utm_source=mail");
        // A page.link URL with no link parameter and a plain URL both give two empty fields.
        host.expect("dynamicLinks\tcheckDynamicLinks", "event onDynamicLinksCheck |||\n");
        host.run("intent\thttps://example.com/offer");
        host.expect("dynamicLinks\tcheckDynamicLinks", "event onDynamicLinksCheck |||\n");
    }

    @Test
    public void connectToClientGivesZeroWithoutTheCoreClient() {
        host.expect("dynamicLinks\tconnectToClient", "return 0\n");
    }

    @Test
    public void connectToClientTellsADisconnectedFromAConnectedClient() {
        // The static field is set directly, so the next call sees the new client.
        MyExtension.GOOGLE_API_CLIENT = client(false);
        host.expect("dynamicLinks\tconnectToClient", "return 1\n");
        MyExtension.GOOGLE_API_CLIENT = client(true);
        host.expect("dynamicLinks\tconnectToClient", "return 2\n");
    }

    /**
     * Only isConnected is overridden, answering with the given flag.
     */
    private static GoogleApiClient client(boolean connected) {
        return new GoogleApiClient() {
            @Override
            public boolean isConnected() {
                return connected;
            }
        };
    }
}
