// Stand-in for the ads SDK's InitializationStatus: handed to the completion listener, the app
// reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
