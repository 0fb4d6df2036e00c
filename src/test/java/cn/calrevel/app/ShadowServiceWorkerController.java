/*
 * Robolectric shadow that makes ServiceWorkerController.getInstance return an anonymous instance.
 * Its settings getter returns null and its client setter ignores the argument, so AppTest's config
 * can start the bridge.
 */
package cn.calrevel.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-side stand-in: Robolectric has no ServiceWorkerController; this one does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
