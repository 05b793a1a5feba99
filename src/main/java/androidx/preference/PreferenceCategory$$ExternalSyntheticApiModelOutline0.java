/*
 * Static one-line helpers that forward to platform APIs: reading from, measuring and casting to a
 * MediaParser input reader, building ad selection configs and a video performance point. Arguments
 * pass through unchanged.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.media.MediaCodecInfo;
import android.media.MediaParser;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the reader's own result, the count of bytes placed into buffer from offset, at most
     * length.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static AdSelectionFromOutcomesConfig.Builder m_3() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * The reader may report -1 when total length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    /**
     * A non-reader object throws ClassCastException; null passes through.
     */
    public static MediaParser.InputReader m(Object o) {
        return (MediaParser.InputReader) o;
    }

    /**
     * Empty; calling it does nothing.
     */
    public static void m_4() {}

    public static void m$1() {}
}
