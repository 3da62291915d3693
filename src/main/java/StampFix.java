/*
 * Loading reads the file, keeps its folder, name and extension for the batch saves, and sets
 * avgBGColor from the border pixels. That grey value chooses which way threshold separates stamp
 * from background, and it fills the corners that rotate uncovers. fix and fixMultiExe run
 * straighten on the whole image or on one cut-out from bboxes. fixMulti fills bboxes in reading
 * order and draws the boxes onto a copy of the scan. Every save writes resizedImage, so resize
 * must run after the last straighten and before each save.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/* Straightens and crops scanned stamps: one per image (fix) or many on one scan (fixMulti).
   Main's static block has loaded OpenCV's native library before this class runs. */
public class StampFix {

	/**
	 * As imread returned it; an unreadable file leaves an empty Mat, and straighten then throws.
	 */
	Mat originalImage;
	/**
	 * Set by fix and fixMultiExe to a straightened stamp; after fixMulti it holds the whole scan
	 * with each found box outlined in red (BGR 0,0,255).
	 */
	Mat fixedImage;
	/**
	 * A straightened cut-out from fixMultiExeSinglesNoSave; it is never resized or written here.
	 */
	Mat fixedImageM;
	Mat resizedImage; // fixedImage as resize made it for the save that follows; fixedImage stays as fix made it
	/**
	 * Stays 0 when loading fails; above 128 counts as a light background in threshold.
	 */
	double avgBGColor;
	/**
	 * Number of boxes the last fixMulti kept, equal to bboxes.size().
	 */
	int bbCount;
	/**
	 * Owned copies of the boxed regions in reading order; index i of fixMultiExe counts into this
	 * list.
	 */
	List<Mat> bboxes = new ArrayList<Mat>();

	// folder, name (without extension) and extension of the loaded file, for the batch saves
	String strFolder = "";
	String strName = "";
	String strExt = "";

	public void loadImage(String filepath, String name) {
		File file = new File(filepath);
		// An empty name falls back to the file's own name.
		if (name.isEmpty()) {
			name = file.getName();
		}
		strFolder = file.getAbsoluteFile().getParent();
		// dot > 0 keeps a leading dot as part of the name: "stamp 1.bmp" gives "stamp 1" and
		// ".bmp", but ".png" gives name ".png" and no extension.
		int dot = name.lastIndexOf('.');
		strName = (dot > 0) ? name.substring(0, dot) : name;
		strExt = (dot > 0) ? name.substring(dot) : "";

		originalImage = Imgcodecs.imread(filepath);
		avgBGColor = 0;
		if (!originalImage.empty()) {
			// mean grey of the outer rows and columns: 255 white, 0 black
			Mat grey = grey(originalImage);
			int rows = grey.rows(), cols = grey.cols();
			// Each edge mean times its length is that edge's sum; e.g. an all-white 600x500 gives
			// (255+255)*600 + (255+255)*500 = 561000, divided by 2*(500+600) = 255.
			double sum = (Core.mean(grey.row(0)).val[0] + Core.mean(grey.row(rows - 1)).val[0]) * cols
					+ (Core.mean(grey.col(0)).val[0] + Core.mean(grey.col(cols - 1)).val[0]) * rows;
			avgBGColor = sum / (2 * (rows + cols));
		}
	}

	public void fix(double pad, double rot, double prerot, int thresholdW, int thresholdB, boolean multi) {
		// resizedImage is left as it was, so a save right after fix would write the previous size.
		fixedImage = straighten(originalImage, pad, rot, prerot, thresholdW, thresholdB);
	}

	public void resize(String mode, Double value) {
		double scale = 1;
		double h = fixedImage.rows(), w = fixedImage.cols();
		resizedImage = fixedImage;
		// "P" is a percentage and "L" fits the longer side, so both can enlarge; "H" and "W" are
		// capped at 1 and only shrink. Any other mode, such as "N", keeps scale 1. For a 220x160
		// result: "L" 440 gives 2 and 440x320, "H" 80 gives 0.5 and 110x80, "H" 1000 stays
		// 220x160.
		if (mode.equals("P")) {
			scale = value / 100;
		} else if (mode.equals("H")) {
			scale = Math.min(1, value / h);
		} else if (mode.equals("W")) {
			scale = Math.min(1, value / w);
		} else if (mode.equals("L")) {
			scale = value / Math.max(h, w);
		}
		// At scale 1 resizedImage shares fixedImage; otherwise it is a new Mat, so fixedImage
		// always keeps the unscaled result for the next resize.
		if (scale != 1) {
			Mat resized = new Mat();
			Imgproc.resize(fixedImage, resized, new Size(Math.round(w * scale), Math.round(h * scale)), 0, 0, Imgproc.INTER_AREA);
			resizedImage = resized;
		}
	}

	public void saveImage(String filepath) {
		write(new File(filepath), resizedImage);
	}

	public void saveImageB(String pref, String suff, String ext, Boolean dPath, String pathB) {
		// "Source" reuses the loaded extension with its dot; any other ext must carry its own dot,
		// e.g. "pre_" + "stamp 1" + "_suf" + ".png".
		String strOutExt = ext.equals("Source") ? strExt : ext;
		write(new File(folder(dPath, pathB), pref + strName + suff + strOutExt), resizedImage);
	}

	//////////////////////
	/// MANY STAMPS ON ONE SCAN
	////////////////////

	public void fixMulti(double pad, double rot, double prerot, int thresholdW, int thresholdB, double tolerance, double minSize, double maxSize) {
		if (originalImage == null || originalImage.empty()) {
			throw new IllegalStateException("No image loaded");
		}
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// RETR_EXTERNAL keeps only outermost outlines, so marks inside a stamp don't become boxes
		// of their own.
		Imgproc.findContours(threshold(originalImage, thresholdW, thresholdB), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		List<Rect> boxes = new ArrayList<Rect>();
		for (MatOfPoint contour : contours) {
			Rect r = Imgproc.boundingRect(contour);
			// Width and height must both lie in [minSize, maxSize], which drops specks and large
			// dark areas.
			if (r.width >= minSize && r.height >= minSize && r.width <= maxSize && r.height <= maxSize) {
				// grow about the centre by the tolerance, kept inside the scan
				double w = r.width * tolerance, h = r.height * tolerance;
				// Example: tolerance 1.1 on a 200-wide box at x 100 gives w 220, x = round(200 -
				// 110) = 90 and x2 = 310; clipping at 0 and at the scan's edge lets boxes near the
				// border grow less.
				int x = (int) Math.max(0, Math.round(r.x + r.width / 2.0 - w / 2));
				int y = (int) Math.max(0, Math.round(r.y + r.height / 2.0 - h / 2));
				int x2 = (int) Math.min(originalImage.cols(), Math.round(r.x + r.width / 2.0 + w / 2));
				int y2 = (int) Math.min(originalImage.rows(), Math.round(r.y + r.height / 2.0 + h / 2));
				boxes.add(new Rect(x, y, x2 - x, y2 - y));
			}
		}

		// reading order: rows top to bottom (a box starting no lower than the middle of the row's first box is in that row), then left to right
		boxes.sort(Comparator.comparingInt((Rect r) -> r.y));
		List<Rect> ordered = new ArrayList<Rect>();
		// Each pass takes the topmost remaining box. Every box whose top is no lower than that
		// box's middle (integer half-height) joins the row. The first box always matches itself,
		// even at height 1, so each pass removes at least one box and the loop ends.
		while (!boxes.isEmpty()) {
			Rect first = boxes.get(0);
			List<Rect> row = new ArrayList<Rect>();
			for (Rect r : boxes) {
				if (r.y <= first.y + first.height / 2) {
					row.add(r);
				}
			}
			boxes.removeAll(row);
			row.sort(Comparator.comparingInt((Rect r) -> r.x));
			ordered.addAll(row);
		}

		List<Mat> found = new ArrayList<Mat>();
		// Drawing goes on a clone, and cut-outs come from originalImage, so no cut-out carries the
		// red lines.
		fixedImage = originalImage.clone();
		// Line width grows with the scan: 1200 pixels on the long side gives 4, and anything up to
		// 899 gives the minimum of 2.
		int thickness = Math.max(2, Math.max(originalImage.cols(), originalImage.rows()) / 300);
		for (Rect r : ordered) {
			// clone gives each cut-out its own pixels instead of a view into the scan.
			found.add(originalImage.submat(r).clone());
			Imgproc.rectangle(fixedImage, r.tl(), r.br(), new Scalar(0, 0, 255), thickness);
		}
		bboxes = found;
		bbCount = found.size();
	}

	public void fixMultiExeSinglesNoSave(double pad, double rot, double prerot, int thresholdW, int thresholdB, int i) {
		fixedImageM = straighten(bboxes.get(i), pad, rot, prerot, thresholdW, thresholdB);
	}

	public void fixMultiExe(double pad, double rot, double prerot, int thresholdW, int thresholdB, String pref, String name, String suff,
			String ext, Boolean dPath, String pathB, String mode, Double value, int i) {
		// Overwrites fixedImage, so the outlined overview from fixMulti is gone afterwards; the
		// file name comes from the caller's name, not strName.
		fixedImage = straighten(bboxes.get(i), pad, rot, prerot, thresholdW, thresholdB);
		resize(mode, value);
		String strOutExt = ext.equals("Source") ? strExt : ext;
		write(new File(folder(dPath, pathB), pref + name + suff + strOutExt), resizedImage);
	}

	public void saveImageMSingle(String filename, Boolean dPath, String pathB) {
		// filename is used whole, with its extension, in the chosen folder.
		write(new File(folder(dPath, pathB), filename), resizedImage);
	}

	//////////////////////
	/// HELPERS
	////////////////////

	// turns by prerot, finds the stamp (largest outline) and its minimum-area rectangle, turns that upright plus rot, crops it with pad
	Mat straighten(Mat src, double pad, double rot, double prerot, int thresholdW, int thresholdB) {
		if (src == null || src.empty()) {
			throw new IllegalStateException("No image loaded");
		}
		Mat img = rotate(src, prerot, null);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Imgproc.findContours(threshold(img, thresholdW, thresholdB), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
		MatOfPoint stamp = null;
		double maxArea = 0;
		for (MatOfPoint contour : contours) {
			double area = Imgproc.contourArea(contour);
			// The stamp == null test accepts the first outline even at area 0, so a single line
			// still gives a stamp.
			if (stamp == null || area > maxArea) {
				stamp = contour;
				maxArea = area;
			}
		}
		if (stamp == null) {
			throw new IllegalStateException("No stamp found at the threshold");
		}
		RotatedRect rect = Imgproc.minAreaRect(new MatOfPoint2f(stamp.toArray()));
		// Folds the angle into [-45, 45] so the smallest turn puts the box's sides on the axes: 80
		// becomes -10 and -60 becomes 30.
		double angle = rect.angle % 90;
		if (angle > 45) {
			angle -= 90;
		} else if (angle < -45) {
			angle += 90;
		}
		Point[] corners = new Point[4];
		rect.points(corners);
		// corners are moved in place by rotate, so afterwards their bounds outline the upright
		// stamp on the turned canvas.
		Mat turned = rotate(img, angle + rot, corners);

		double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
		for (Point p : corners) {
			x1 = Math.min(x1, p.x);
			y1 = Math.min(y1, p.y);
			x2 = Math.max(x2, p.x);
			y2 = Math.max(y2, p.y);
		}
		// pad is added on every side and then clipped to the canvas, so a stamp at an edge gets
		// less padding there.
		int left = (int) Math.max(0, Math.round(x1 - pad));
		int top = (int) Math.max(0, Math.round(y1 - pad));
		int right = (int) Math.min(turned.cols(), Math.round(x2 + pad));
		int bottom = (int) Math.min(turned.rows(), Math.round(y2 + pad));
		if (right <= left || bottom <= top) {
			throw new IllegalStateException("Nothing left to crop");
		}
		// clone detaches the crop from the larger turned canvas.
		return turned.submat(top, bottom, left, right).clone();
	}

	// turns src by angle degrees (counter-clockwise) on a canvas large enough to hold it all, filled with the background;
	// points given are moved with it
	Mat rotate(Mat src, double angle, Point[] points) {
		Point centre = new Point(src.cols() / 2.0, src.rows() / 2.0);
		Mat matrix = Imgproc.getRotationMatrix2D(centre, angle, 1);
		// The canvas fits the turned image: turning 600x500 by 90 gives w = 500 and h = 600.
		double cos = Math.abs(Math.cos(Math.toRadians(angle))), sin = Math.abs(Math.sin(Math.toRadians(angle)));
		int w = (int) Math.round(src.cols() * cos + src.rows() * sin);
		int h = (int) Math.round(src.cols() * sin + src.rows() * cos);
		// Shifts the translation by half the growth so the old centre lands at the new canvas
		// centre.
		matrix.put(0, 2, matrix.get(0, 2)[0] + (w - src.cols()) / 2.0);
		matrix.put(1, 2, matrix.get(1, 2)[0] + (h - src.rows()) / 2.0);
		Mat dst = new Mat();
		// Uncovered corners get the background grey, so thresholding does not read them as stamp.
		Imgproc.warpAffine(src, dst, matrix, new Size(w, h), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT,
				new Scalar(avgBGColor, avgBGColor, avgBGColor));
		if (points != null) {
			for (int k = 0; k < points.length; k++) {
				Point p = points[k];
				// Applies the same 2x3 affine matrix as warpAffine and replaces the caller's array
				// entries.
				points[k] = new Point(matrix.get(0, 0)[0] * p.x + matrix.get(0, 1)[0] * p.y + matrix.get(0, 2)[0],
						matrix.get(1, 0)[0] * p.x + matrix.get(1, 1)[0] * p.y + matrix.get(1, 2)[0]);
			}
		}
		return dst;
	}

	// stamp white, background black: on a light background what is darker than thresholdW, on a dark one what is lighter than thresholdB
	Mat threshold(Mat img, int thresholdW, int thresholdB) {
		Mat mask = new Mat();
		// Exactly 128 counts as a dark background.
		if (avgBGColor > 128) {
			// With INV, a grey above thresholdW - 1 becomes 0: at 240, grey 239 is stamp and grey
			// 240 is background.
			Imgproc.threshold(grey(img), mask, thresholdW - 1, 255, Imgproc.THRESH_BINARY_INV);
		} else {
			// Only greys strictly above thresholdB become stamp.
			Imgproc.threshold(grey(img), mask, thresholdB, 255, Imgproc.THRESH_BINARY);
		}
		return mask;
	}

	Mat grey(Mat img) {
		Mat grey = new Mat();
		// Expects a three-channel BGR image, the imread default.
		Imgproc.cvtColor(img, grey, Imgproc.COLOR_BGR2GRAY);
		return grey;
	}

	String folder(Boolean dPath, String pathB) {
		return dPath ? pathB : strFolder;
	}

	void write(File file, Mat img) {
		// imwrite returning false, as for a folder that does not exist, becomes an exception
		// naming the file.
		if (!Imgcodecs.imwrite(file.getPath(), img)) {
			throw new IllegalStateException("Unable to write " + file);
		}
	}
}
