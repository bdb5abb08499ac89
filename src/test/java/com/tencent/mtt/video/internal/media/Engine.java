package com.tencent.mtt.video.internal.media;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The build's engine stand-ins, and media for them. */
public class Engine {
    /**
     * Installs the engine libraries the build made (video.engine.dir) as the host installs plugins,
     * in a fresh plugin folder (a copy, as each Robolectric sandbox may load its own) that the host's
     * plugin service is pointed at.
     */
    public static void install() throws IOException {
        File dir = Files.createTempDirectory("plugins").toFile();
        for (String lib : new String[] {"libvideoplayer.so", "libp2pplayer.so"})
            Files.copy(Paths.get(System.getProperty("video.engine.dir"), lib), new File(dir, lib).toPath());
        System.setProperty("video.plugin.dir", dir.getPath());
    }

    /** No engine plugin installed (a fresh plugin folder); the host's plugin server is this folder. */
    public static void serve(String server) throws IOException {
        System.setProperty("video.plugin.dir", Files.createTempDirectory("plugins").toString());
        System.setProperty("video.plugin.server", server);
    }

    /** No engine plugin installed any more, nor a plugin server. */
    public static void uninstall() {
        System.clearProperty("video.plugin.dir");
        System.clearProperty("video.plugin.server");
    }

    /** A minimal MP4: ftyp, moov (mvhd; a tkhd with the size when width > 0), mdat of filler. */
    public static byte[] mp4(int durationMs, int width, int height, int dataSize) {
        int trak = width > 0 ? 100 : 0;
        ByteBuffer b = ByteBuffer.allocate(20 + 116 + trak + 8 + dataSize);
        b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        b.putInt(116 + trak).put("moov".getBytes());
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs)
                .putInt(0x10000).putShort((short) 0x100).position(b.position() + 10 + 36 + 24);
        b.putInt(2);
        if (width > 0) {
            b.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).putInt(3).putInt(0).putInt(0)
                    .putInt(1).putInt(0).putInt(durationMs).position(b.position() + 8 + 8 + 36);
            b.putInt(width << 16).putInt(height << 16);
        }
        b.putInt(8 + dataSize).put("mdat".getBytes());
        for (int i = 0; i < dataSize; i++)
            b.put((byte) i);
        return b.array();
    }
}
