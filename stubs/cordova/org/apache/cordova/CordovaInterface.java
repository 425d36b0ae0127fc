// Stand-in for the Cordova host's view of its activity; the host implements it.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;

public interface CordovaInterface {
  Activity getActivity();

  Context getContext();
}
