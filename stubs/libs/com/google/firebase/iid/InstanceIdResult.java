// Stand-in for Firebase Instance ID, whose Google service cannot be reached here: the token is a random one kept for the life of the process.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
