// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A room with only the local participant: nobody else's media can reach it. */
public class Room {
    private final String name;
    private final String accessToken;
    private final List<LocalVideoTrack> videoTracks;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * No other participant can join in this stub, so this list stays empty; in Twilio it lists the
     * others in the room.
     */
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private LocalParticipant localParticipant;
    private State state = State.CONNECTING;

    Room(ConnectOptions connectOptions, Listener listener) {
        this.name = connectOptions.roomName;
        this.accessToken = connectOptions.accessToken;
        this.videoTracks = connectOptions.videoTracks;
        this.listener = listener;
    }

    /**
     * This stub connects without any server, so onConnectFailure, onReconnecting and participant
     * events never fire, unlike Twilio, which reaches its servers and reports those.
     */
    void connect() {
        handler.post(() -> {
            if (state != State.CONNECTING) return;
            localParticipant = new LocalParticipant(identityOf(accessToken), "PA" + UUID.randomUUID().toString().replace("-", ""), videoTracks);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    /** The identity inside an access token (a JWT whose payload holds grants.identity); any other token is the identity itself. */
    private static String identityOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
                return new JSONObject(payload).getJSONObject("grants").getString("identity");
            } catch (Exception e) {
                // not an access token with an identity grant
            }
        }
        return token;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        handler.post(() -> {
            localParticipant = null;
            listener.onDisconnected(this, null);
        });
    }

    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }
}
