/*
 * Feeds three PCM chunks to AudioEncoder through a shadow AAC encoder and checks that the file
 * holds exactly each chunk's codec output, in order.
 */
package net.fenvaro.phonecallrecorder.core;

import static org.junit.Assert.assertArrayEquals;

import com.calrania.call.callrecorder.HostTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

public class AudioEncoderTest extends HostTestCase {
	@Test
	public void codecOutputOfEveryChunkIsAppendedToTheFile() throws Exception {
		// The host's AAC codec: here it keeps every other byte of its input.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						while (in.remaining() >= 2) {
							out.put(in.get());
							in.get();
						}
					}
				}));
		File file = new File(app.getCacheDir(), "encoded.aac");
		AudioEncoder encoder = new AudioEncoder(file);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Each chunk is 4096 bytes of its own number, so keeping every other byte leaves 2048 of
		// that number; the file should hold 2048 ones, 2048 twos and 2048 threes, 6144 bytes in
		// all.
		for (int chunk = 1; chunk <= 3; chunk++) {
			byte[] pcm = new byte[4096];
			Arrays.fill(pcm, (byte) chunk);
			encoder.put(pcm, chunk * 20000000L);
			expected.write(pcm, 0, 2048);
		}
		encoder.stop();

		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
	}
}
