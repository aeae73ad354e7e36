import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The draw lists of the three screen targets: scripts record into the list showScreen chose, and
 * drawSpriteSet renders the list selectScreen chose.
 */
public class DrawListTest {

	private static final int RED = 0xffff0000;

	@Test
	public void rendersTheSelectedListInScreenOrViewCoordinates() {
		BitmapImage picture = BitmapImage.create(2, 2);
		for (int n = 0; n < 4; n++) {
			picture.palette[n] = RED;
		}
		GameScript.images = new BitmapImage[] { picture };
		Engine.clearRed = 0;
		Engine.clearGreen = 0;
		Engine.clearBlue = 255;
		Engine.marginLeft = 5;
		Engine.marginTop = 6;
		Engine.viewWidth = 10;
		Engine.viewHeight = 10;
		Screen screen = new Screen(20, 20);

		Engine.showScreen(1);
		Engine.drawPicture(true, 0, 0, 0);
		Engine.drawPicture(false, 0, 9, 0);
		Engine.showScreen(0);
		Engine.drawPicture(true, 0, 18, 18);

		Engine.selectScreen(1);
		Engine.drawSpriteSet(screen, null);
		assertEquals(0xff0000, screen.pixels[0] & 0xffffff);
		assertEquals(0xff, screen.pixels[18 * 20 + 18]);
		// View coordinates start inside the margins and are clipped to the view
		assertEquals(0xff0000, screen.pixels[6 * 20 + 14] & 0xffffff);
		assertEquals(0xff, screen.pixels[6 * 20 + 15]);
		assertEquals(0xff, screen.pixels[5 * 20 + 14]);

		Engine.selectScreen(0);
		Engine.drawSpriteSet(screen, null);
		assertEquals(0xff, screen.pixels[0]);
		assertEquals(0xff0000, screen.pixels[18 * 20 + 18] & 0xffffff);

		// Starting a list again drops what it held
		Engine.showScreen(1);
		Engine.selectScreen(1);
		Engine.drawSpriteSet(screen, null);
		assertEquals(0xff, screen.pixels[0]);
	}
}
