/*
 * Names fixed screen sizes, each with a width, a height and a folder string, and groups them into
 * the ALL and PDF arrays. It also tests whether two scale factors differ enough that an aspect
 * ratio should be kept.
 */
package torvenia;

public class ImageSize {
	public final int m_width;
	public final int m_height;
	public final String m_folder;

	public ImageSize(int width, int height, String folder) {
		m_width = width;
		m_height = height;
		m_folder = folder;
	}

	public static final ImageSize S_240x320 = new ImageSize(240, 320, "240x320");
	public static final ImageSize S_320x240 = new ImageSize(320, 240, "320x240");

	public static final ImageSize S_360x480 = new ImageSize(360, 480, "360x480");
	public static final ImageSize S_480x360 = new ImageSize(480, 360, "480x360");

	public static final ImageSize S_360x640 = new ImageSize(360, 640, "360x640");
	public static final ImageSize S_640x360 = new ImageSize(640, 360, "640x360");

	public static final ImageSize S_480x320 = new ImageSize(480, 320, "480x320");
	public static final ImageSize S_320x480 = new ImageSize(320, 480, "320x480");

	public static final ImageSize S_480x640 = new ImageSize(480, 640, "480x640");
	public static final ImageSize S_640x480 = new ImageSize(640, 480, "640x480");

	public static final ImageSize S_480x800 = new ImageSize(480, 800, "480x800");
	public static final ImageSize S_800x480 = new ImageSize(800, 480, "800x480");

	public static final ImageSize S_480x854 = new ImageSize(480, 800, "480x854");
	public static final ImageSize S_854x480 = new ImageSize(800, 480, "854x480");

	public static final ImageSize S_240x400 = new ImageSize(240, 400, "240x400");
	public static final ImageSize S_400x240 = new ImageSize(400, 240, "400x240");

	public static final ImageSize S_600x1024 = new ImageSize(600, 1024, "600x1024");
	public static final ImageSize S_1024x600 = new ImageSize(1024, 600, "1024x600");

	public static final ImageSize S_1280x720 = new ImageSize(1280, 720, "1280x720");

	public static final ImageSize S_1920x1080 = new ImageSize(1920, 1080, "1920x1080");

	/**
	 * ALL leaves out S_1280x720 and S_1920x1080, while PDF holds just four sizes.
	 */
	public static final ImageSize[] ALL = { S_320x240, S_240x320, S_400x240, S_240x400, S_360x480, S_480x360, S_360x640, S_640x360, S_320x480, S_480x320, S_480x640, S_640x480,
			S_480x800, S_800x480, S_480x854, S_854x480, S_600x1024, S_1024x600, };

	public static final ImageSize[] PDF = { S_320x240, S_640x480, S_800x480, S_1280x720 };

	/**
	 * The band runs from 20/23, about 0.8696, to 23/20, which is 1.15. A ratio inside it, or on
	 * either bound, counts as close enough.
	 */
	private static final double KEEP_RATIO_LOW = 20d / 23d;
	private static final double KEEP_RATIO_HI = 23d / 20d;

	/**
	 * Divides h by height and w by width, then compares those factors. For example, 640x480 into
	 * 320x320 gives hk 1.5 and wk 2.0, a ratio of 0.75, which is below 0.8696, so the result is
	 * true. A zero target dimension does not throw, because float division yields infinity or NaN,
	 * and a NaN ratio returns false.
	 */
	public static boolean shouldKeepRatio(int w, int h, int width, int height) {
		float hk = (float) h / ((float) height);
		float wk = (float) w / ((float) width);

		return shouldKeepRatio(hk, wk);
	}

	/**
	 * The height factor is the dividend, so swapping the arguments inverts the ratio. Since the
	 * band is symmetric under inversion, the result is the same either way.
	 */
	public static boolean shouldKeepRatio(float hk, float wk) {
		float aspectRatio = hk / wk;

		return (aspectRatio > KEEP_RATIO_HI) || (aspectRatio < KEEP_RATIO_LOW);
	}
}
