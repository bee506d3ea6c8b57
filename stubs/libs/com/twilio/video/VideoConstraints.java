// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

public class VideoConstraints {
    private final VideoDimensions maxVideoDimensions;
    private final int maxFps;

    private VideoConstraints(Builder builder) {
        maxVideoDimensions = builder.maxVideoDimensions;
        maxFps = builder.maxFps;
    }

    public VideoDimensions getMaxVideoDimensions() {
        return maxVideoDimensions;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public static class Builder {
        private AspectRatio aspectRatio;
        private VideoDimensions minVideoDimensions = new VideoDimensions(0, 0);
        private VideoDimensions maxVideoDimensions = new VideoDimensions(0, 0);
        private int minFps;
        private int maxFps;

        public Builder aspectRatio(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Builder minVideoDimensions(VideoDimensions minVideoDimensions) {
            this.minVideoDimensions = minVideoDimensions;
            return this;
        }

        public Builder maxVideoDimensions(VideoDimensions maxVideoDimensions) {
            this.maxVideoDimensions = maxVideoDimensions;
            return this;
        }

        public Builder minFps(int minFps) {
            this.minFps = minFps;
            return this;
        }

        public Builder maxFps(int maxFps) {
            this.maxFps = maxFps;
            return this;
        }

        /**
         * This stub keeps only the maximum dimensions and frame rate; Twilio's VideoConstraints
         * also keeps the minimums and the aspect ratio.
         */
        public VideoConstraints build() {
            return new VideoConstraints(this);
        }
    }
}
