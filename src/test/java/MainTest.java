import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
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
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* The program started as its main() starts it, driven on its FX thread. */
class MainTest {

	static Stage window;
	static Preferences prefs = Preferences.userRoot().node("Main");

	@BeforeAll
	static void startProgram() throws Exception {
		prefs.clear(); // a first start
		Thread launcher = new Thread(() -> Application.launch(Main.class));
		launcher.setDaemon(true);
		launcher.start();
		for (int i = 0; i < 300 && window == null; i++) {
			Thread.sleep(100);
			try {
				window = onFx(() -> (Stage) Window.getWindows().stream()
						.filter(w -> w instanceof Stage && "PMGS StampFix".equals(((Stage) w).getTitle())).findFirst().orElse(null));
			} catch (IllegalStateException notYetStarted) {
			}
		}
		assertNotNull(window, "no window titled PMGS StampFix");
	}

	static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	static List<Node> nodes(Node node) {
		List<Node> all = new ArrayList<Node>();
		all.add(node);
		List<Node> children = node instanceof ToolBar ? ((ToolBar) node).getItems()
				: node instanceof Parent ? ((Parent) node).getChildrenUnmodifiable() : List.of();
		for (Node child : children) {
			all.addAll(nodes(child));
		}
		return all;
	}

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

	@Test
	void startShowsTheWindowWithMenusToolbarAndFactorySettings() throws Exception {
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
		assertEquals("10", prefs.get("PADDING", ""));
		assertEquals("240", prefs.get("THRESHOLDW", ""));
	}

	@Test
	void savedPercentageAndTiffComeBackOnLoadDefaultSettings() throws Exception {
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
		prefs.put("PADDING", "25");
		prefs.put("THRESHOLDW", "200");
		onFx(() -> {
			choiceWith("Percentage").setValue("Max H");
			choiceWith(".tiff").setValue(".bmp");
			return null;
		});
		Platform.runLater(() -> menuItem("Reset Settings").fire()); // waits in its confirmation
		DialogPane confirmation = null;
		for (int i = 0; i < 100 && confirmation == null; i++) {
			Thread.sleep(100);
			confirmation = onFx(() -> Window.getWindows().stream()
					.filter(w -> w.getScene().getRoot() instanceof DialogPane).map(w -> (DialogPane) w.getScene().getRoot())
					.filter(pane -> "Reset Settings".equals(pane.getHeaderText())).findFirst().orElse(null));
		}
		assertNotNull(confirmation, "no confirmation");
		DialogPane pane = confirmation;
		onFx(() -> {
			((Button) pane.lookupButton(ButtonType.OK)).fire();
			return null;
		});

		assertEquals("None", onFx(() -> choiceWith("Percentage").getValue()));
		assertEquals("Source", onFx(() -> choiceWith(".tiff").getValue()));
		assertEquals("10", prefs.get("PADDING", ""));
		assertEquals("240", prefs.get("THRESHOLDW", ""));
	}
}
