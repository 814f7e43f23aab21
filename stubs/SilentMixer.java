import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (Xvfb, CI): a mixer whose clips take
 * their data and play nothing, so that MicroEmulator can make its WAV players. Where a real
 * sound card is there, Java Sound finds it first.
 */
public final class SilentMixer extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "plays nothing", "1.0") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{Mixer.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class type = method.getReturnType();
        if (name.equals("getMixerInfo")) {
            return INFO;
        }
        if (name.equals("isLineSupported")) {
            return ((Line.Info) args[0]).getLineClass() == Clip.class;
        }
        if (name.equals("getLine")) {
            // Returns a Clip whatever line is asked for; a real Mixer throws
            // IllegalArgumentException for a line it does not support.
            return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[]{Clip.class}, this);
        }
        if (name.equals("getLineInfo")) {
            return new Line.Info(Clip.class);
        }
        // Everything else answers nothing: false, 0, an empty array or null.
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return type.isArray() ? Array.newInstance(type.getComponentType(), 0) : null;
    }
}
