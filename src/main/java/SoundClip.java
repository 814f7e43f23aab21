/*
 * Holds one sound clip, read in full from a resource into memory and wrapped in a Player whose
 * content type depends on the id. GameCanvas calls prepare() first, which realizes and prefetches
 * the player and sets its volume from GameCanvas.soundLevel. It then calls playLoop() or
 * playOnce(), and stop() when switching clips. Any failure while building the clip is rethrown
 * unchecked from the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * SoundClip根据ID加载对应音效资源文件
 *
 * 所以音效ID即文件名，例如 SoundClip clip = new SoundClip(0);
 * 读取0这个ID的音乐资源，资源文件名就是  /a0
 */
public final class SoundClip {

    /**
     * Null only if construction failed, and then the constructor has already thrown.
     */
    private Player m_player;

    /**
     * Keeps the clip bytes referenced for as long as the player that reads from them.
     */
    private byte[] m_soundBuf;

    /**
     * 构造音效
     *
     * @param id 音效ID，小于100为midi，小于200为wav，其余为amr
     */
    public SoundClip(int id) {
        try {
            // 获取源
            InputStream is = "".getClass().getResourceAsStream("/a" + id);
            // The whole resource is read to its end, so the clip is held in memory and the player
            // reads from that copy.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = is.read(chunk)) != -1) {
                bos.write(chunk, 0, n);
            }
            m_soundBuf = bos.toByteArray();
            is.close();
            is = null;
            InputStream bais = new ByteArrayInputStream(m_soundBuf);
            // 生成Player
            m_player = Manager.createPlayer(bais, id < 100 ? "audio/midi" : (id < 200 ? "audio/x-wav" : "audio/amr"));
            bais = null;
        } catch (Throwable t) {
            // Any error, such as the NullPointerException from read when the resource is missing,
            // leaves the constructor unchanged.
            throw sneakyThrow(t);
        }
    }

	/**
	 * 准备音效
	 * @return 播放器存在时返回true
	 */
	public final boolean prepare() throws MediaException {
		if (m_player == null) {
			return false;
		}
		// Prefetching brings the player to the state just before playback, so start() has little
		// delay.
		m_player.realize();
		m_player.prefetch();
		VolumeControl vc = (VolumeControl) m_player.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(GameCanvas.soundLevel);
		}
		return true;
	}

    /**
     * 停止
     */
    public final void stop() throws MediaException {
        if (m_player == null) {
            return;
        }
        m_player.stop();
    }

    public final boolean playLoop() throws MediaException {
        // Repeats the clip 10000 times, which is a finite count, not endless looping.
        m_player.setLoopCount(10000);
        m_player.start();
        return true;
    }

    public final boolean playOnce() throws MediaException {
        m_player.setLoopCount(1);
        m_player.start();
        return true;
    }

    // 不声明受检异常而原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is, without
        // wrapping.
        throw (T) thrown;
    }
}
