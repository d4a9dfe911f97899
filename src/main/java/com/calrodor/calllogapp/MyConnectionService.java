/*
 * Builds the Telecom Connection objects for calls that go through this app's phone account, put in
 * the ringing state for incoming calls and the dialing state for outgoing ones. Both paths share
 * newConnection, which sets the caller address and hands the connection to MyInCallService before
 * the state is set. CallConnection supplies the state changes Telecom asks for later: answering
 * makes it active, and rejecting or hanging up records a disconnect cause and destroys it.
 */
package com.calrodor.calllogapp;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * ConnectionService behind the "BPKMobile_PhoneAccount" PhoneAccount that BootReceiver registers.
 * Each connection it makes is handed to MyInCallService, which answers it through setActive.
 */
public class MyConnectionService extends ConnectionService {
    private static final String TAG = "MyConnectionService";

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection connection = newConnection(request);
        // The state is set here, after newConnection, so the same builder serves both directions;
        // Telecom and callers read it back as STATE_RINGING.
        connection.setRinging();
        Log.d(TAG, "[ConnectionService] Incoming connection for: " + request.getAddress());
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection connection = newConnection(request);
        connection.setDialing();
        Log.d(TAG, "[ConnectionService] Outgoing connection for: " + request.getAddress());
        return connection;
    }

    private static Connection newConnection(ConnectionRequest request) {
        Connection connection = new CallConnection();
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // Published before the connection is returned, so MyInCallService can already reach it
        // when Telecom starts using it.
        MyInCallService.setCurrentConnection(connection);
        return connection;
    }

    private static class CallConnection extends Connection {
        @Override
        public void onAnswer() {
            setActive();
        }

        @Override
        public void onReject() {
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            // setDisconnected comes first so the cause is recorded on the connection before
            // destroy releases it.
            destroy();
        }

        @Override
        public void onDisconnect() {
            // LOCAL marks a hang-up from this side, as opposed to REJECTED for an incoming call
            // that was refused.
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }
}
