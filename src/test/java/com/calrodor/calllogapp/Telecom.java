/*
 * Plays the platform's telecom side toward MyInCallService. It binds the service and installs a
 * proxy adapter that logs each command the app sends. It then pushes new and changed calls into
 * the service binder as parcels.
 */
package com.calrodor.calllogapp;

import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android's Telecom for the tests: it binds MyInCallService, hands it its adapter, adds and
 * updates calls through the service's binder, and records the commands the app sends back.
 */
final class Telecom {
  final MyInCallService service = Robolectric.buildService(MyInCallService.class).create().get();
  final List<String> commands = new CopyOnWriteArrayList<>();
  /**
   * Talks to the service through its binder, so calls arrive along the same path the platform
   * uses.
   */
  private final IInCallService binder =
      IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
  private int lastId;

  Telecom() throws RemoteException {
    binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
        new Class<?>[] {IInCallAdapter.class}, (proxy, method, args) -> {
          // Each entry is the method name followed by its arguments, or "()" when there are none.
          commands.add(method.getName() + (args == null ? "()" : java.util.Arrays.toString(args)));
          return null;
        }));
    Js.idle();
  }

  Call add(int state, String handle) throws RemoteException {
    // Ids start at "1" and rise with each added call, so every parcel gets a fresh id.
    lastId++;
    binder.addCall(parcel(String.valueOf(lastId), state, handle, null));
    Js.idle();
    List<Call> calls = service.getCalls();
    // The call just added is taken to be the last one in the service's list.
    return calls.get(calls.size() - 1);
  }

  void update(Call call, int state, String handle, DisconnectCause cause) throws RemoteException {
    // Reads the hidden call id so the update parcel reaches the same call.
    String id = ReflectionHelpers.callInstanceMethod(call, "internalGetCallId");
    binder.updateCall(parcel(id, state, handle, cause));
    Js.idle();
  }

  private static ParcelableCall parcel(String id, int state, String handle, DisconnectCause cause) {
    return new ParcelableCall.ParcelableCallBuilder()
        .setId(id)
        .setState(state)
        .setHandle(Uri.parse(handle))
        .setDisconnectCause(cause != null ? cause : new DisconnectCause(DisconnectCause.UNKNOWN))
        .setChildCallIds(List.of())
        .setConferenceableCallIds(List.of())
        .createParcelableCall();
  }
}
