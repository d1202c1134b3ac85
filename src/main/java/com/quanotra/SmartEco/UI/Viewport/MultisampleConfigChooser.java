/*
 * Picks an EGL configuration for OpenGL ES 2 rendering with at least 4 bits per color channel,
 * trying the largest allowed sample count first and halving it until some configuration matches.
 * The matching list is then fetched and scanned for one with a 5-bit red channel, falling back to
 * the first entry, and the pick is logged before it is returned. A failed EGL query after the
 * search returns null instead of a configuration.
 */
package com.quanotra.SmartEco.UI.Viewport;

import android.opengl.GLSurfaceView;

import com.quanotra.SmartEco.Util.Logger;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A {@link GLSurfaceView.EGLConfigChooser} that prefers multisampled configurations,
 * falling back to fewer samples when none match.
 */
public final class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    // Logging
    private static final String LOG_TAG = "SmartEco";

    /** The max number of samples per pixel. */
    private final int mMaxSamples;

    public MultisampleConfigChooser() {
        this(4);
    }

    /**
     * Only 1, 2, 4, 8 or 16 samples are accepted; any other value, such as 3 or 0, is logged and
     * replaced by 1, which turns multisampling off.
     */
    public MultisampleConfigChooser(int maxSamples) {
        if (maxSamples != 1 && maxSamples != 2 && maxSamples != 4 && maxSamples != 8
                && maxSamples != 16) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.MultisampleConfigChooser(): "
                    + "bad number of samples");
            maxSamples = 1;
        }
        mMaxSamples = maxSamples;
    }

    /**
     * Chooses an EGL config for the specified display.
     *
     * @see GLSurfaceView.EGLConfigChooser#chooseConfig(EGL10, EGLDisplay)
     *
     * @param egl the EGL10 for the current display.
     * @param display the current display.
     *
     * @return the chosen configuration.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs;
        int[] configSpec = null;
        int[] unused = new int[1];
        int numConfigs = 0;
        // Halving walks down the powers of two, so a maximum of 4 tries 4, 2 and then 1 sample,
        // and the division to 0 ends the loop.
        for (int numSamples = mMaxSamples; numSamples > 0; numSamples /= 2) {
            // With one sample the spec asks for no sample buffers and zero samples, so the last
            // pass accepts plain configurations.
            configSpec = new int[] {
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                    EGL10.EGL_SAMPLE_BUFFERS, numSamples > 1 ? 1 : 0,
                    EGL10.EGL_SAMPLES, numSamples > 1 ? numSamples : 0,
                    EGL10.EGL_NONE,
            };
            // This call passes no array and only writes the match count into unused[0]; a failed
            // call moves on to fewer samples.
            if (!egl.eglChooseConfig(display, configSpec, null, 0, unused)) {
                Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig():"
                        + " eglChooseConfig failed");
                continue;
            }
            // Breaking here leaves configSpec holding the spec that produced matches, which the
            // second query repeats.
            numConfigs = unused[0];
            if (numConfigs > 0) {
                break;
            }
        }
        if (numConfigs <= 0) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig():"
                    + " No configs match configSpec");
            return null;
        }
        // A positive count can only come from a loop pass, so configSpec has been set by now.
        assert configSpec != null;
        configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, unused)) {
            Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig():"
                    + " data eglChooseConfig failed");
            return null;
        }
        assert configs.length == numConfigs;
        // Prefer a config with a 5-bit red channel
        int choice = -1;
        for (int i = 0; i < numConfigs; ++i) {
            // unused is reused as the output slot for each red-size query, and one failed query
            // aborts the whole choice.
            if (!egl.eglGetConfigAttrib(display, configs[i],
                    EGL10.EGL_RED_SIZE, unused)) {
                Logger.e(LOG_TAG, "MultisampleConfigChooser.chooseConfig():"
                        + " eglGetConfigAttrib failed");
                return null;
            }
            if (unused[0] == 5) {
                choice = i;
                break;
            }
        }
        if (choice == -1) {
            Logger.w(LOG_TAG, "MultisampleConfigChooser.chooseConfig():"
                    + " Did not find sane config, using first");
            choice = 0;
        }
        // Print the chosen config for debugging
        try {
            // Reads a declared field named mEGLConfig from the config's runtime class for the
            // debug log; each listed reflection failure is ignored, so logging cannot stop the
            // return.
            Field configInternal = configs[choice].getClass()
                .getDeclaredField("mEGLConfig");
            configInternal.setAccessible(true);
            Logger.d(LOG_TAG, "Chose config: "
                    + configInternal.get(configs[choice]).toString());
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return configs[choice];
    }
}
