/*
 * Tests StampFix directly on synthetic scans whose stamp sizes and inks are known exactly: scan
 * makes a flat BGR canvas, and stamp paints a filled rotated rectangle on it. assertUprightStamp
 * checks that a result is the stamp's size plus a 10-pixel pad on each side and that its inside is
 * nothing but ink, which only holds once the stamp is upright. The class Main is loaded first so
 * the native OpenCV library is present. MainTest reuses scan, stamp and assertUprightStamp.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class StampFixTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void loadOpenCV() throws Exception {
		Class.forName("Main"); // its static block loads the native library, as at the program's start
	}

	static Mat scan(int width, int height, int background) {
		// Three 8-bit channels, all set to background.
		return new Mat(height, width, CvType.CV_8UC3, new Scalar(background, background, background));
	}

	static void stamp(Mat img, double x, double y, double width, double height, double angle, int ink) {
		Point[] corners = new Point[4];
		// angle is in degrees, as RotatedRect takes it; corners come back in image coordinates.
		new RotatedRect(new Point(x, y), new Size(width, height), angle).points(corners);
		Imgproc.fillConvexPoly(img, new MatOfPoint(corners), new Scalar(ink, ink, ink));
	}

	String write(Mat img, String name) {
		String path = dir.resolve(name).toString();
		// The result of imwrite is not checked here.
		Imgcodecs.imwrite(path, img);
		return path;
	}

	StampFix fixed(String path, double prerot) {
		StampFix stampFix = new StampFix();
		stampFix.loadImage(path, new File(path).getName());
		// Pad 10, no extra turn; 240 applies on light backgrounds and 100 on dark ones.
		stampFix.fix(10, 0, prerot, 240, 100, false);
		return stampFix;
	}

	static void assertUprightStamp(Mat img, int width, int height, int ink) {
		// 20 is the pad of 10 on both sides; 3 pixels allow for rounding in rotation and cropping.
		assertEquals(width + 20, img.cols(), 3);
		assertEquals(height + 20, img.rows(), 3);
		// inside the padding all is stamp: a tilted stamp would leave background in the corners
		Mat inner = img.submat(14, img.rows() - 14, 14, img.cols() - 14);
		// Compares channel 0 of the mean, within 2 grey levels.
		assertEquals(ink, Core.mean(inner).val[0], 2);
	}

	@Test
	void tiltedStampComesOutUprightCroppedToItsSizePlusPad() {
		Mat white = scan(600, 500, 255);
		stamp(white, 300, 250, 200, 140, 17, 60);
		StampFix onWhite = fixed(write(white, "white.png"), 0);
		assertUprightStamp(onWhite.fixedImage, 200, 140, 60);
		// fix leaves originalImage at the scan's size.
		assertEquals(600, onWhite.originalImage.cols());

		Mat black = scan(600, 500, 0);
		// Ink 200 on black, so the dark-background threshold of 100 applies.
		stamp(black, 280, 240, 200, 140, -22, 200);
		String path = write(black, "black.png");
		assertUprightStamp(fixed(path, 0).fixedImage, 200, 140, 200);
		// the initial rotation turns the stamp before it is set upright
		assertUprightStamp(fixed(path, 90).fixedImage, 140, 200, 200);
	}

	@Test
	void noStampToFindThrows() {
		String blank = write(scan(300, 200, 255), "blank.png");
		// A blank scan has no outline to find; a missing file loads as an empty image; both make
		// fix throw.
		assertThrows(RuntimeException.class, () -> fixed(blank, 0));
		StampFix unreadable = new StampFix();
		unreadable.loadImage(dir.resolve("missing.png").toString(), "missing.png");
		assertThrows(RuntimeException.class, () -> unreadable.fix(10, 0, 0, 240, 100, false));
	}

	@Test
	void eachResizeModeGivesItsSize() {
		Mat img = scan(600, 500, 255);
		stamp(img, 300, 250, 200, 140, 0, 60);
		String path = write(img, "stamp.png");
		// one result saved again and again, as from the window: each save resizes the result, not the last save
		String[] modes = {"N", "P", "P", "H", "H", "W", "L", "N"};
		double[] values = {50, 50, 50, 80, 1000, 110, 440, 50};
		int[][] sizes = {{220, 160}, {110, 80}, {110, 80}, {110, 80}, {220, 160}, {110, 80}, {440, 320}, {220, 160}};
		StampFix stampFix = fixed(path, 0);
		for (int i = 0; i < modes.length; i++) {
			stampFix.resize(modes[i], values[i]);
			String saved = dir.resolve(i + ".png").toString();
			stampFix.saveImage(saved);
			Mat out = Imgcodecs.imread(saved);
			assertEquals(sizes[i][0], out.cols(), 1, i + ": " + modes[i] + " " + values[i]);
			assertEquals(sizes[i][1], out.rows(), 1, i + ": " + modes[i] + " " + values[i]);
		}
	}

	@Test
	void savesUnderTheBatchNameFormatAndFolder() throws Exception {
		Mat img = scan(400, 300, 255);
		stamp(img, 200, 150, 120, 90, 10, 60);
		StampFix stampFix = fixed(write(img, "stamp 1.bmp"), 0);
		File target = dir.resolve("target").toFile();
		target.mkdir();
		stampFix.resize("N", 0.0); // as Main does before each save

		// The trailing slash still resolves, because the name is joined as a child of that folder.
		stampFix.saveImageB("pre_", "_suf", ".png", true, target.getPath() + "/");
		File png = new File(target, "pre_stamp 1_suf.png");
		assertEquals(stampFix.fixedImage.size(), Imgcodecs.imread(png.getPath()).size());
		// 0x89 is the first byte of the PNG signature, so ".png" chose the format.
		assertEquals((byte) 0x89, java.nio.file.Files.readAllBytes(png.toPath())[0]);

		// "Source" keeps the loaded ".bmp", and dPath false writes next to the source in dir.
		stampFix.saveImageB("", "_x", "Source", false, target.getPath());
		assertTrue(dir.resolve("stamp 1_x.bmp").toFile().isFile());

		// The folder does not exist, so write throws.
		assertThrows(RuntimeException.class, () -> stampFix.saveImageB("", "", ".png", true, dir.resolve("none").toString()));
	}

	Mat multiScan() {
		Mat img = scan(1200, 900, 255);
		// Its centre is 30 lower than the next stamp's, yet that stamp's top still lies above this
		// stamp's middle, so both share the first row.
		stamp(img, 260, 250, 200, 150, 8, 30);   // first row, lower than the next one
		stamp(img, 700, 220, 200, 150, -6, 60);
		stamp(img, 200, 600, 150, 200, 5, 90);   // second row
		stamp(img, 520, 640, 200, 150, -12, 120);
		// 10x10 is below the minimum size of 115 used in the tests.
		stamp(img, 1000, 700, 10, 10, 0, 0);     // a speck
		// 360x460 exceeds the maximum of 300.
		Imgproc.rectangle(img, new Point(820, 420), new Point(1180, 880), new Scalar(20, 20, 20), -1); // over the maximum
		return img;
	}

	@Test
	void fixMultiFindsTheStampsInReadingOrder() {
		StampFix stampFix = new StampFix();
		stampFix.loadImage(write(multiScan(), "scan.png"), "scan.png");
		stampFix.fixMulti(10, 0, 0, 240, 100, 1.0, 115, 300);
		// Boxes at tolerance 1.0 serve as the reference for the 1.1 run that follows.
		java.util.List<Mat> tight = stampFix.bboxes;
		stampFix.fixMulti(10, 0, 0, 240, 100, 1.1, 115, 300);

		assertEquals(4, stampFix.bbCount);
		int[] inks = {30, 60, 90, 120};
		for (int i = 0; i < 4; i++) {
			Mat box = stampFix.bboxes.get(i);
			// The centre pixel's ink tells which stamp sits at each position, and so checks the
			// order.
			assertEquals(inks[i], box.get(box.rows() / 2, box.cols() / 2)[0], 1);
			assertEquals(tight.get(i).cols() * 1.1, box.cols(), 2);
			assertEquals(tight.get(i).rows() * 1.1, box.rows(), 2);
		}
		// After fixMulti, fixedImage is the whole scan, not a crop.
		assertEquals(1200, stampFix.fixedImage.cols());

		stampFix.loadImage(write(scan(400, 300, 255), "empty.png"), "empty.png");
		stampFix.fixMulti(10, 0, 0, 240, 100, 1.1, 115, 300);
		assertEquals(0, stampFix.bbCount);

		Mat line = scan(400, 300, 255);
		Imgproc.line(line, new Point(50, 150), new Point(250, 150), new Scalar(0, 0, 0)); // one pixel high
		stampFix.loadImage(write(line, "line.png"), "line.png");
		// A line one pixel high has height 1; the preemptive timeout fails the test if fixMulti
		// does not return within 10 s.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> stampFix.fixMulti(10, 0, 0, 240, 100, 1.0, 1, 300));
		assertEquals(1, stampFix.bbCount);
	}

	@Test
	void fixMultiExeWritesTheNamedStraightenedStamp() {
		StampFix stampFix = new StampFix();
		stampFix.loadImage(write(multiScan(), "scan.png"), "scan.png");
		stampFix.fixMulti(10, 0, 0, 240, 100, 1.1, 115, 300);
		// Index 1 is the second stamp in reading order (ink 60); "Source" keeps ".png" and dPath
		// false writes into the scan's folder as p2s.png.
		stampFix.fixMultiExe(10, 0, 0, 240, 100, "p", "2", "s", "Source", false, "", "N", 0.0, 1);

		Mat saved = Imgcodecs.imread(dir.resolve("p2s.png").toString());
		assertUprightStamp(saved, 200, 150, 60);
	}

	@Test
	void saveImageMSingleWritesToTheScansFolderOrTheTarget() {
		StampFix stampFix = new StampFix();
		stampFix.loadImage(write(multiScan(), "scan.png"), "scan.png");
		stampFix.fixMulti(10, 0, 0, 240, 100, 1.1, 115, 300);
		File target = dir.resolve("target").toFile();
		target.mkdir();
		stampFix.resize("N", 0.0); // as Main does before each save

		// dPath false writes next to the scan, true into target.
		stampFix.saveImageMSingle("one.jpg", false, target.getPath());
		stampFix.saveImageMSingle("two.jpg", true, target.getPath());
		assertTrue(dir.resolve("one.jpg").toFile().isFile());
		assertTrue(new File(target, "two.jpg").isFile());
	}
}
