/*
 * Maps each call signalling constant to its event string, read through value or getValue(). The
 * strings cover video offer and answer, playback, ICE candidates, joining and leaving, drawing,
 * model control, file sharing, screenshots, orientation and zoom.
 */
package com.gallerio.android.models.enums

enum class SignalingEvent(@JvmField val value: String) {
    CALL_SIGNALLING_IO_VIDEO_OFFER("video-offer"),
    CALL_SIGNALLING_IO_VIDEO_ANSWER("video-answer"),
    CALL_SIGNALLING_IO_PAUSE_VIDEO("video-pause"),
    CALL_SIGNALLING_IO_PLAY_VIDEO("video-play"),
    CALL_SIGNALLING_IO_MASTER_PLAY_VIDEO("master-video-play"),
    CALL_SIGNALLING_IO_MASTER_PAUSE_VIDEO("master-video-pause"),
    CALL_SIGNALLING_IO_NEW_ICE_CANDIDATE("new-ice-candidate"),
    CALL_SIGNALLING_IO_USER_ROLE("role"),
    CALL_SIGNALLING_IO_ERROR("error"),
    CALL_SIGNALLING_IO_USER_JOIN("join"),
    CALL_SIGNALLING_IO_USER_LEAVE("leave"),
    CALL_SIGNALLING_IO_USER_ACKNOWLEDGE("acknowledge"),
    CALL_SIGNALLING_IO_CHANGE_MASTER("change-master"),
    CALL_SIGNALLING_IO_DRAW("draw"),
    CALL_SIGNALLING_IO_DRAW_START("draw-start"),
    /**
     * Several events come as a bare name and an on- prefixed name, such as draw-start and
     * on-draw-start, each with its own constant.
     */
    CALL_SIGNALLING_IO_ON_DRAW_START("on-draw-start"),
    /**
     * Shares the string draw with CALL_SIGNALLING_IO_DRAW, so the string alone cannot tell these
     * two constants apart.
     */
    CALL_SIGNALLING_IO_NEW_DRAW("draw"),
    CALL_SIGNALLING_IO_ON_REVERSE_DRAW("reverse-draw"),
    CALL_SIGNALLING_IO_ON_REVERSE_ALL_DRAW("reverse-all-draw"),
    CALL_SIGNALLING_IO_INIT_MODEL("init-model"),
    CALL_SIGNALLING_IO_ON_INIT_MODEL("on-init-model"),
    CALL_SIGNALLING_IO_CLOSE_MODEL("close-model"),
    CALL_SIGNALLING_IO_ON_CLOSE_MODEL("on-close-model"),
    CALL_SIGNALLING_IO_CHANGE_MODEL("change-model"),
    CALL_SIGNALLING_IO_ON_CHANGE_MODEL("on-change-model"),
    CALL_SIGNALLING_IO_USER_ADD("user-ad"),
    CALL_SIGNALLING_IO_ANNOTATION_STARTED("annotation-started"),
    CALL_SIGNALLING_IO_POINTER_MOVED("pointer-moved"),
    CALL_SIGNALLING_IO_ANNOTATION_ENDED("annotation-ended"),
    // Share file
    CALL_SIGNALLING_IO_SHARE_FILE_1("share-file"),
    /**
     * Carries manipulate-file, a different string from share-file on the constant above.
     */
    CALL_SIGNALLING_IO_SHARE_FILE("manipulate-file"),
    //Screenshot
    CALL_SIGNALLING_IO_SUCCESS("failed"),
    CALL_SIGNALLING_IO_SCREENSHOT("screenshot"),
    //Screenshot sidenav
    CALL_SIGNALLING_IO_SIDENAV_SCREEN("open-sidenav-screenshot"),
    // Orientation Master
    CALL_SIGNALLING_IO_ORIENTATION_MASTER("orientation"),
    //Zoom
    CALL_SIGNILLING_IO_ZOOM("zoom");

    fun getValue(): String {
        return this.value
    }
}
