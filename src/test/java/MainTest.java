/*
 * Starts the JavaFX program once for all tests on a daemon thread, finds its main stage by title,
 * and drives it through onFx, which runs each step on the FX thread and waits for it. Controls are
 * found by walking the scene graph and matching text, tooltips or choice items. Dialogs are
 * matched by header and confirmed with OK. Native file choosers are worked by xdotool keystrokes,
 * so the batch tests need a display and that tool. watch records on which thread the window's
 * properties change, so the tests can assert that background jobs touch the window only from the
 * FX thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/* The program started as its main() starts it, driven on its FX thread. */
class MainTest {

	/**
	 * Set once by startProgram and shared by every test, so each test sets the choices it relies
	 * on.
	 */
	static Stage window;
	/**
	 * The program writes its factory values here after a first start, as the first test asserts.
	 */
	static Preferences prefs = Preferences.userRoot().node("Main");

	@BeforeAll
	static void startProgram() throws Exception {
		prefs.clear(); // a first start
		// Application.launch does not return until the program exits, so it runs on its own
		// thread; as a daemon, that thread does not keep the JVM alive after the tests.
		Thread launcher = new Thread(() -> Application.launch(Main.class));
		launcher.setDaemon(true);
		launcher.start();
		// Polls up to 300 times at 100 ms, about 30 s, for the window to appear.
		for (int i = 0; i < 300 && window == null; i++) {
			Thread.sleep(100);
			try {
				// Platform.runLater throws IllegalStateException until the toolkit has started,
				// which is why that exception only means "try again".
				window = onFx(() -> (Stage) Window.getWindows().stream()
						.filter(w -> w instanceof Stage && "PMGS StampFix".equals(((Stage) w).getTitle())).findFirst().orElse(null));
			} catch (IllegalStateException notYetStarted) {
			}
		}
		assertNotNull(window, "no window titled PMGS StampFix");
	}

	/**
	 * Failures inside call come back as ExecutionException and a hang as TimeoutException after 20
	 * s; calling this from the FX thread itself would only time out, because the task waits behind
	 * the caller.
	 */
	static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first, each node before its children; ToolBar items and ScrollPane content are read
	 * from their own lists rather than from skin children.
	 */
	static List<Node> nodes(Node node) {
		List<Node> all = new ArrayList<Node>();
		all.add(node);
		List<Node> children = node instanceof ToolBar ? ((ToolBar) node).getItems()
				: node instanceof ScrollPane ? List.of(((ScrollPane) node).getContent())
				: node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : List.of();
		for (Node child : children) {
			all.addAll(nodes(child));
		}
		return all;
	}

	/**
	 * Menus are not nodes, so the search goes through each MenuBar; only direct items of each menu
	 * are compared, by exact text, and the first match wins.
	 */
	static MenuItem menuItem(String text) {
		for (Node node : nodes(window.getScene().getRoot())) {
			if (node instanceof MenuBar) {
				for (Menu menu : ((MenuBar) node).getMenus()) {
					for (MenuItem item : menu.getItems()) {
						if (item.getText().equals(text)) {
							return item;
						}
					}
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@SuppressWarnings("unchecked")
	static ChoiceBox<String> choiceWith(String item) {
		for (Node node : nodes(window.getScene().getRoot())) {
			if (node instanceof ChoiceBox && ((ChoiceBox<String>) node).getItems().contains(item)) {
				return (ChoiceBox<String>) node;
			}
		}
		throw new AssertionError("no choice of " + item);
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> List<T> all(Class<T> type, Window in) {
		List<T> found = new ArrayList<T>();
		nodes(in.getScene().getRoot()).stream().filter(type::isInstance).forEach(node -> found.add((T) node));
		return found;
	}

	/**
	 * Matches the visible text or the tooltip text; throws NoSuchElementException when nothing
	 * matches.
	 */
	static Button button(Window in, String textOrTooltip) {
		return all(Button.class, in).stream().filter(button -> textOrTooltip.equals(button.getText())
				|| button.getTooltip() != null && textOrTooltip.equals(button.getTooltip().getText())).findFirst().orElseThrow();
	}

	// asks call on the FX thread until it gives something
	static <T> T await(Callable<T> call, String what) throws Exception {
		// Up to 300 tries 100 ms apart, then an AssertionError naming what was awaited.
		for (int i = 0; i < 300; i++) {
			T found = onFx(call);
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + what);
	}

	static DialogPane dialog(String header) throws Exception {
		// Scans every open window on each try, since the dialog may open on its own stage at any
		// time.
		return await(() -> Window.getWindows().stream()
				.filter(w -> w.getScene().getRoot() instanceof DialogPane).map(w -> (DialogPane) w.getScene().getRoot())
				.filter(pane -> header.equals(pane.getHeaderText())).findFirst().orElse(null), header);
	}

	static void ok(DialogPane pane) throws Exception {
		onFx(() -> {
			((Button) pane.lookupButton(ButtonType.OK)).fire();
			return null;
		});
	}

	/**
	 * Runs the external xdotool command with stderr merged into its output, and reads all output
	 * before waitFor so a full pipe cannot block; the exit code is not checked.
	 */
	static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of("xdotool"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return out;
	}

	// the job's native chooser opens in the folder that the settings name (CHOOSER); the keys pick in it
	static void choose(String title, String... keys) throws Exception {
		String found = "";
		// search prints matching window ids one per line and nothing until the chooser exists; the
		// last id is the one focused.
		for (int i = 0; i < 300 && found.isEmpty(); i++) {
			Thread.sleep(100);
			found = xdotool("search", "--name", title);
		}
		Thread.sleep(1500); // the folder listed
		String[] ids = found.split("\n");
		xdotool("windowfocus", ids[ids.length - 1]);
		for (String key : keys) {
			xdotool("key", key);
			// A pause after each key gives the chooser time to act on it.
			Thread.sleep(300);
		}
	}

	// each change of the values is told in changes: true when it came on the FX thread
	static void watch(List<Boolean> changes, ObservableValue<?>... values) {
		for (ObservableValue<?> value : values) {
			// Listeners are never removed, so they keep reporting on the shared window in later
			// tests; callers pass synchronized lists because changes may arrive from any thread.
			value.addListener((observable, was, is) -> changes.add(Platform.isFxApplicationThread()));
		}
	}

	// the Image toolbar open (a run closes it), nothing resized on save, the source's format kept; the choosers open in dir
	ToggleButton openImageToolbarAndChooseIn(Path dir, List<Boolean> changes) throws Exception {
		// The chooser settings are put before anything opens a chooser, so it opens in dir.
		prefs.put("CHOOSEROPT", "Open to User Default Folder");
		prefs.put("CHOOSER", dir.toString());
		return onFx(() -> {
			choiceWith("Percentage").setValue("None");
			choiceWith(".tiff").setValue("Source");
			ToggleButton image = all(ToggleButton.class, window).stream().filter(toggle -> toggle.getText().equals("Image")).findFirst().orElseThrow();
			image.setSelected(true);
			// Watches the toggle's selection and the visibility of the first progress bar in the
			// window.
			watch(changes, image.selectedProperty(), all(ProgressBar.class, window).get(0).visibleProperty());
			return image;
		});
	}

	@Test
	void startShowsTheWindowWithMenusToolbarAndFactorySettings() throws Exception {
		// Collects menu titles and the labels of toolbar items in one FX call.
		List<String> names = onFx(() -> {
			List<String> found = new ArrayList<String>();
			for (Node node : nodes(window.getScene().getRoot())) {
				if (node instanceof MenuBar) {
					((MenuBar) node).getMenus().forEach(menu -> found.add(menu.getText()));
				} else if (node instanceof ToolBar) {
					((ToolBar) node).getItems().stream().filter(item -> item instanceof Labeled)
							.forEach(item -> found.add(((Labeled) item).getText()));
				}
			}
			return found;
		});
		assertTrue(window.isShowing());
		assertTrue(names.containsAll(List.of("Images", "Settings", "Load", "Save", "Batch Folder", "Batch File", "Batch Image",
				"Image", "Batch", "Reprocess", "v1.11")), names.toString());
		// PADDING and THRESHOLDW hold these values only because startProgram cleared the
		// preferences first.
		assertEquals("10", prefs.get("PADDING", ""));
		assertEquals("240", prefs.get("THRESHOLDW", ""));
	}

	@Test
	void savedPercentageAndTiffComeBackOnLoadDefaultSettings() throws Exception {
		// All changes run in one FX call, so the load must restore what the save stored, not what
		// was set last.
		onFx(() -> {
			choiceWith("Percentage").setValue("Percentage");
			choiceWith(".tiff").setValue(".tiff");
			menuItem("Save Default Settings").fire();
			choiceWith("Percentage").setValue("Max W");
			choiceWith(".tiff").setValue(".png");
			menuItem("Load Default Settings").fire();
			return null;
		});
		assertEquals("Percentage", onFx(() -> choiceWith("Percentage").getValue()));
		assertEquals(".tiff", onFx(() -> choiceWith(".tiff").getValue()));
	}

	@Test
	void resetSettingsPutsTheFactoryValuesBackOnceConfirmed() throws Exception {
		// Set straight in the preferences so the reset has non-factory values to overwrite.
		prefs.put("PADDING", "25");
		prefs.put("THRESHOLDW", "200");
		onFx(() -> {
			choiceWith("Percentage").setValue("Max H");
			choiceWith(".tiff").setValue(".bmp");
			return null;
		});
		// runLater rather than onFx, so the test thread stays free to press OK while fire has not
		// returned.
		Platform.runLater(() -> menuItem("Reset Settings").fire()); // waits in its confirmation
		ok(dialog("Reset Settings"));

		assertEquals("None", onFx(() -> choiceWith("Percentage").getValue()));
		assertEquals("Source", onFx(() -> choiceWith(".tiff").getValue()));
		assertEquals("10", prefs.get("PADDING", ""));
		assertEquals("240", prefs.get("THRESHOLDW", ""));
	}

	/**
	 * A fresh temporary folder for each test.
	 */
	@TempDir
	Path dir;

	@Test
	void batchFolderSavesEachStraightenedImageAndTouchesTheWindowOnlyOnItsThread() throws Exception {
		Mat img = StampFixTest.scan(600, 500, 255);
		// Ink 60 on white, tilted 17 degrees.
		StampFixTest.stamp(img, 300, 250, 200, 140, 17, 60);
		Imgcodecs.imwrite(dir.resolve("a.png").toString(), img);
		List<Boolean> changes = Collections.synchronizedList(new ArrayList<Boolean>());
		openImageToolbarAndChooseIn(dir, changes);

		// runLater because the job opens a native chooser that only xdotool can answer.
		Platform.runLater(() -> menuItem("Batch Process Folder").fire());
		choose("Select a Folder", "Return"); // the folder it opened in
		// The success dialog marks the end of the job, after its files are written.
		ok(dialog("Success!"));

		// no prefix nor suffix: saved over the source
		StampFixTest.assertUprightStamp(Imgcodecs.imread(dir.resolve("a.png").toString()), 200, 140, 60);
		assertTrue(changes.size() >= 2, changes.toString()); // progress bar shown, Image toolbar closed
		// Any false means a listener fired off the FX thread.
		assertFalse(changes.contains(false), changes.toString());
	}

	@Test
	void stampsOfOneScanAreNamedReprocessedAndSavedWithTheWindowsTouchedOnlyOnTheirThread() throws Exception {
		Mat scan = StampFixTest.scan(900, 500, 255);
		// Two stamps side by side, ink 30 on the left and ink 90 on the right, so the reading
		// order is known.
		StampFixTest.stamp(scan, 250, 250, 200, 150, 8, 30);
		StampFixTest.stamp(scan, 620, 250, 200, 150, -6, 90);
		Imgcodecs.imwrite(dir.resolve("scan.png").toString(), scan);
		List<Boolean> changes = Collections.synchronizedList(new ArrayList<Boolean>());
		ToggleButton image = openImageToolbarAndChooseIn(dir, changes);

		Platform.runLater(() -> button(window, "Batch Image").fire());
		// Down then Return picks the first entry listed in the chooser.
		choose("Select File", "Down", "Return"); // its only image
		// The label "2" is the count of stamps found on the scan.
		await(() -> all(Labeled.class, window).stream().filter(label -> "2".equals(label.getText())).findFirst().orElse(null), "count of 2");

		onFx(() -> {
			button(window, "Set naming options.").fire();
			return null;
		});
		Window naming = await(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage && "Set File Names".equals(((Stage) w).getTitle())).findFirst().orElse(null), "Set File Names");
		List<Boolean> shown = Collections.synchronizedList(new ArrayList<Boolean>());
		onFx(() -> {
			watch(changes, all(ProgressBar.class, naming).get(0).visibleProperty());
			// The 240-high image views show the stamps; each reprocessed stamp replaces one image.
			all(ImageView.class, naming).stream().filter(view -> view.getFitHeight() == 240).forEach(view -> watch(shown, view.imageProperty()));
			button(naming, "Reprocess").fire();
			return null;
		});
		// Waits until both previews have been replaced.
		await(() -> shown.size() == 2 ? shown : null, "both stamps shown again");
		assertEquals(List.of(true, true), shown, "stamps shown again");

		onFx(() -> {
			button(naming, "Save").fire();
			return null;
		});
		ok(dialog("Success!"));
		// Files are named by position, so 2.png is the right-hand stamp with ink 90.
		StampFixTest.assertUprightStamp(Imgcodecs.imread(dir.resolve("2.png").toString()), 200, 150, 90);
		// Removing 1.png makes the next check depend on the extract-and-save run writing it again.
		assertTrue(new File(dir.toFile(), "1.png").delete());

		onFx(() -> {
			((Stage) naming).close();
			image.setSelected(true);
			button(window, "Extract, Rotate, Crop, and Save.").fire();
			return null;
		});
		ok(dialog("Success!"));
		// The first stamp in reading order, ink 30.
		StampFixTest.assertUprightStamp(Imgcodecs.imread(dir.resolve("1.png").toString()), 200, 150, 30);

		onFx(() -> { // zoomed in, the scan is found again by its path
			button(window, "Zoom in.").fire();
			menuItem("Reprocess").fire();
			return null;
		});

		// At least five changes must have arrived, every one of them on the FX thread.
		assertTrue(changes.size() >= 5, changes.toString()); // Image toolbar closed twice, progress bars shown
		assertFalse(changes.contains(false), changes.toString());
	}
}
