/*
 * Tests the native MP3 encoder by encoding a 440 Hz sine and checking the frame sync bits and the
 * output size, and checks the error code for a too-small output buffer. The encoder is closed
 * after each test, so every test starts from a fresh init.
 */
package ru.mb;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CodecLameTest {
    /**
     * Used as the input and output sample rate and as the chunk size, so each encode call takes
     * one second of samples.
     */
    private static final int RATE = 44100;

    @After
    public void close() {
        CodecLame.close();
    }

    /**
     * The MP3 of that many seconds of a 440 Hz sine, encoded then flushed.
     */
    private static byte[] encodeSine(int aSeconds) {
        CodecLame.init(RATE, 1, RATE, 128);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        short[] pcm = new short[RATE];
        // 1.25 times the sample count plus 7200 is LAME's worst-case output size, 62325 bytes
        // here, so one chunk always fits.
        byte[] buf = new byte[(int) (1.25 * RATE) + 7200];
        for (int s = 0; s < aSeconds; s++) {
            for (int i = 0; i < RATE; i++)
                pcm[i] = (short) (Math.sin(2 * Math.PI * 440 * (s * RATE + i) / RATE) * 16000);
            // The same mono buffer is passed for both channels.
            int written = CodecLame.encode(pcm, pcm, RATE, buf);
            assertTrue(written >= 0);
            mp3.write(buf, 0, written);
        }
        // Flushing emits the frames still buffered by the encoder, so it must write something.
        int flushed = CodecLame.flush(buf);
        assertTrue(flushed > 0);
        mp3.write(buf, 0, flushed);
        return mp3.toByteArray();
    }

    @Test
    public void encodesSineIntoMp3FramesThatGrowWithTheInput() {
        byte[] oneSecond = encodeSine(1);
        // an MP3 frame starts with eleven set sync bits
        assertEquals((byte) 0xFF, oneSecond[0]);
        assertEquals(0xE0, oneSecond[1] & 0xE0);
        assertTrue(encodeSine(2).length > oneSecond.length);
    }

    @Test
    public void bufferTooSmallGivesLameErrorCode() {
        CodecLame.init(RATE, 1, RATE, 128, 5);
        // Sixteen bytes cannot hold a second of encoded output, so encode returns -1 instead of
        // writing.
        assertEquals(-1, CodecLame.encode(new short[RATE], new short[RATE], RATE, new byte[16]));
    }
}
