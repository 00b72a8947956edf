package pop2;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
	// Each frame takes four bytes: its x, y, width and height in the sprite sheet.
	byte[] frames;

	/**
	 * This reads a frame count byte and the frames, and returns the bytes read.
	 */
	int load(DataInputStream in) throws Exception {
		int count = in.readUnsignedByte();
		frames = new byte[count * 4];
		in.readFully(frames);
		return 1 + count * 4;
	}

	/**
	 * This draws frame n (counted round the animation) with its top left at x, y on the screen,
	 * clipped to the world view. Facing left, the whole sheet is flipped, so the frame's source x is
	 * mirrored as in drawTiles.
	 */
	void draw(Image image, int n, int x, int y, boolean left) {
		Graphics g = GameScreen.graphics;
		int i = n % (frames.length / 4) * 4;
		int fx = frames[i] & 0xFF;
		int fy = frames[i + 1] & 0xFF;
		int fw = frames[i + 2] & 0xFF;

		g.setClip(x, y, fw, frames[i + 3] & 0xFF);
		g.clipRect(0, 16, 128, 96);

		if (left) {
			GameScreen.directGraphics.drawImage(image, x - (image.getWidth() - fx - fw), y - fy,
					20, DirectGraphics.FLIP_HORIZONTAL);
		} else {
			g.drawImage(image, x - fx, y - fy, 20);
		}
	}
}
