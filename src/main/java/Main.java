/*
 * Builds and runs a JavaFX desktop tool that loads scanned images, passes them to a StampFix
 * object for straightening and cropping, shows the source beside the result, and saves single
 * images, whole folders, chosen file sets, or the several stamps found on one sheet. A static
 * block loads the native OpenCV library before any Mat is created. start() then reads and seeds
 * settings in a Preferences node and wires every control. All handlers share one StampFix
 * instance. Load and processing calls leave the original image, the processed image, the average
 * background grey, the box count and the boxes in its public fields, and later resize, save,
 * redraw and multi-stamp calls read those fields, so an image must be processed before any of
 * them. Batch work runs in javafx.concurrent.Task threads that report to a bound ProgressBar and
 * reach the scene only through Platform.runLater or success handlers. updateImage rebuilds the
 * window after each change, and FC resolves which folder a chooser opens in.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class Main extends Application {
	/*Preferencias: objeto con puro preferences.get(pair) y preferences.put(pair)*/
	Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	
	/*Librerias nativas, cargando de una manera confiable en las distintas plataformas*/
	static String os = System.getProperty("os.name");
	static {
		// Java binding library to load at the end of this block. Only the three OS branches below
		// assign it.
		File lib = null;
		// The JVM's data model as text, for example "64" or "32". On Windows, endsWith("64")
		// selects the x64 folder and anything else selects x86.
		String bitness = System.getProperty("sun.arch.data.model");
		// The OS name is upper-cased before matching, so "Windows 10" and "WINDOWS" both match.
		if (os.toUpperCase().contains("WINDOWS")){
			// System.mapLibraryName adds the platform prefix and suffix, so the same base name
			// becomes a .dll file name here and a lib...so name on Linux.
			if (bitness.endsWith("64")) 
					lib = new File("lib/lib_win/x64/" + (System.mapLibraryName("opencv_java300")));
				else
					lib = new File("lib/lib_win/x86/" + (System.mapLibraryName("opencv_java300")));
		}
		else if (os.toUpperCase().contains("OS X"))
			{
			// On OS X the binding is loaded together with separate module libraries from the same
			// folder. Each name is mapped to the platform's file naming before it is loaded by
			// absolute path.
			lib = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_java300")));
			File lib1 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_photo.3.0")));
			File lib2 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_video.3.0")));
			File lib3 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_objdetect.3.0")));
			File lib4 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_calib3d.3.0")));
			File lib5 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_features2d.3.0")));
			File lib6 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_flann.3.0")));
			File lib7 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_ml.3.0")));
			File lib8 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_highgui.3.0")));
			File lib9 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_videoio.3.0")));
			File lib10 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_imgcodecs.3.0")));
			File lib11 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_imgproc.3.0")));
			File lib12 = new File("lib/lib_osx/" + (System.mapLibraryName("opencv_core.3.0")));
			
			/*Agregando orden de dependencia de las librerias en OSX*/
			System.load(lib11.getAbsolutePath());
			// The loads keep the order of the list above: imgproc first, then the photo to
			// imgcodecs modules, then core. System.load links each file immediately, so a reorder
			// can fail when a library needs one that is not yet loaded.
			System.load(lib1.getAbsolutePath());
			System.load(lib2.getAbsolutePath());
			System.load(lib3.getAbsolutePath());
			System.load(lib4.getAbsolutePath());
			System.load(lib5.getAbsolutePath());
			System.load(lib6.getAbsolutePath());
			System.load(lib7.getAbsolutePath());
			System.load(lib8.getAbsolutePath());
			System.load(lib9.getAbsolutePath());
			System.load(lib10.getAbsolutePath());
			// The core module is the last of the module loads. The binding file in lib is loaded
			// after it by the shared System.load call below the branches.
			System.load(lib12.getAbsolutePath());
			}
		else if (os.toUpperCase().contains("LINUX"))
			lib = new File("lib/lib_linux/" + (System.mapLibraryName("opencv_java300")));
		
		/*Cargando la archivo lib en el sistema desde la ruta absoluta*/
		System.load(lib.getAbsolutePath());
	}

    /**
     * Runs on the JavaFX application thread after launch() starts the toolkit. Every control is a
     * local captured by anonymous handlers, so the UI state lives in this method's closure plus
     * the shared StampFix engine and the Preferences node. The scene is attached and shown only at
     * the end, after every handler and layout is wired.
     */
    @Override
    public void start(final Stage primaryStage) throws Exception {

    		// The window is fixed at 810 by 500 and cannot be resized. Later layout changes call
    		// sizeToScene instead of relying on the user to resize.
    		primaryStage.setTitle("PMGS StampFix");
        primaryStage.setWidth(810);
        primaryStage.setHeight(500);
        primaryStage.setResizable(false);
        // The window icon comes from the classpath root. The same resource is added to every alert
        // and dialog stage so they show the same icon.
        primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
        
        // The processing engine shared by every handler and background task below. Its public
        // fields carry the last loaded, processed and measured image between calls, so each action
        // depends on what the previous one left there.
        StampFix stampFix;
        stampFix = new StampFix();
        
        // Top-level column of the scene. updateImage clears and refills it with the menu bar, main
        // toolbar, image grid, hidden status bar and the bottom StackPane.
        final VBox root;
        root = new VBox();

        final Scene scene;
        scene = new Scene(root);

        // Holds the placeholder image in the centre and the settings overlays at the bottom. It is
        // used only for the first screen, because updateImage builds root without it.
        BorderPane bPane = new BorderPane();
        // Shows the number of boxes found on a multi-stamp sheet. It is set from bbCount after
        // each multi detection.
        Label lblMultiCount = new Label("");
        // Per-stamp Mats for the naming window. The naming task fills it, that window's Reprocess
        // rebuilds it, and its Save reads it by box index.
        List<Mat> lstImg = new ArrayList<Mat>();
        
        // Empty placeholder view sized 850 by 358. updateImage shows it when no processed image
        // exists, so the window keeps a stable layout before the first load and during batches.
        ImageView imgSpacer = new ImageView();
        imgSpacer.setFitHeight(358);
        imgSpacer.setFitWidth(850);

        // Platform line separator, used to break lines in tooltips and alert texts.
        String sep = System.getProperty("line.separator");
        
        // Each setting is read with an empty-string default, so a missing key and a stored empty
        // value look the same. The checks below then write factory defaults for any key that reads
        // back empty.
        String initPad = prefs.get("PADDING","");
        String initRot = prefs.get("ROTATION","");
        String initPathB = prefs.get("BATCHPATH","");
        String initPathBopt = prefs.get("USEBATCHPATH","");
        String initSizeopt = prefs.get("SIZEOPT","");
        String initChooseropt = prefs.get("CHOOSEROPT","");
        String initFormat = prefs.get("FORMAT","");
        String initLastFolder = prefs.get("LASTFOLDER","");
        String initPrefix = prefs.get("PREFIX","");
        String initSuffix = prefs.get("SUFFIX","");
        String initChooser = prefs.get("CHOOSER","");
        String initSize = prefs.get("SIZE","");
        String initPrerot = prefs.get("PREROTATION","");
        String initThresholdW = prefs.get("THRESHOLDW","");
        String initThresholdB = prefs.get("THRESHOLDB","");
        String initMultiTolerance = prefs.get("MULTITOLERANCE","");
        String initMultiMinSize = prefs.get("MULTIMINSIZE","");
        String initMultiMaxSize = prefs.get("MULTIMAXSIZE","");
        
        // Factory defaults are written only for keys that are still empty. On a first run PADDING
        // is missing, so "10" is stored and txtPad later shows 10. A saved value such as "4" is
        // left unchanged.
        if (initPad.equals("")) { prefs.put("PADDING", "10"); }
        if (initRot.equals("")) { prefs.put("ROTATION", "0"); }
        if (initPrerot.equals("")) { prefs.put("PREROTATION", "0"); }
        if (initPathBopt.equals("")) { prefs.put("USEBATCHPATH", "false"); }
        if (initSizeopt.equals("")) { prefs.put("SIZEOPT", "None"); }
        if (initChooseropt.equals("")) { prefs.put("CHOOSEROPT", "Open to OS Default Folder"); }
        if (initFormat.equals("")) { prefs.put("FORMAT", "Source"); }
        // PREFIX and SUFFIX default to empty text, so these two puts store the same empty value
        // they tested for and change nothing the user sees.
        if (initPrefix.equals("")) { prefs.put("PREFIX", ""); }
        if (initSuffix.equals("")) { prefs.put("SUFFIX", ""); }
        if (initSize.equals("")) { prefs.put("SIZE", "500"); }
        // Threshold defaults are grey levels on the 0 (black) to 255 (white) scale described in
        // the threshold dialog: 240 for white backgrounds and 100 for black ones.
        if (initThresholdW.equals("")) { prefs.put("THRESHOLDW", "240"); }
        if (initThresholdB.equals("")) { prefs.put("THRESHOLDB", "100"); }
        // Multi-stamp detection defaults: tolerance 1.1, size 115 and maximum size 1200. They are
        // passed to fixMulti as doubles.
        if (initMultiTolerance.equals("")) { prefs.put("MULTITOLERANCE", "1.1"); }
        if (initMultiMinSize.equals("")) { prefs.put("MULTIMINSIZE", "115"); }
        if (initMultiMaxSize.equals("")) { prefs.put("MULTIMAXSIZE", "1200"); }
        // The default folders differ by OS only in the drive prefix. Forward slashes are used on
        // Windows too, matching how the handlers store paths.
        if (initPathB.equals("")) {
        	if (os.toUpperCase().contains("WINDOWS")) {
        		prefs.put("BATCHPATH", "C:/Users/");
        	} else {
        		prefs.put("BATCHPATH", "/Users/");
        	}
        }
        if (initLastFolder.equals("")) {
        	if (os.toUpperCase().contains("WINDOWS")) {
        		prefs.put("LASTFOLDER", "C:/Users/");
        	} else {
        		prefs.put("LASTFOLDER", "/Users/");
        	}
        }
        if (initChooser.equals("")) {
        	if (os.toUpperCase().contains("WINDOWS")) {
        		prefs.put("CHOOSER", "C:/Users/");
        	} else {
        		prefs.put("CHOOSER", "/Users/");
        	}
        }

        
        // Main toolbar holding Load, Save, the batch buttons, two settings toggles and Reprocess.
        // updateImage re-adds it to root after every redraw.
        final ToolBar toolbar = new ToolBar();
        // Image settings overlay with resize mode, size, initial and final rotation, and padding.
        // It is shown only while the Image toggle is selected.
        ToolBar toolbarI = new ToolBar();
        
        Label lblSizeGp = new Label("Resize on Save");
        // Resize mode for saving. Its display text is stored under SIZEOPT and, before each save,
        // mapped to a one-letter code that is passed to resize.
        ChoiceBox chSize = new ChoiceBox();
        chSize.getItems().addAll("None", "Percentage", "Max H", "Max W", "Longest Side");
        chSize.getSelectionModel().selectFirst();
        root.getChildren().add(chSize);
        // Resize amount as text. It goes through Double.parseDouble at save or batch time, so text
        // that is not a number stops that action before anything is written.
        TextField txtSize = new TextField();
        txtSize.setAlignment(Pos.CENTER);
        Tooltip tptxtSize = new Tooltip();
          tptxtSize.setText("Resizing value.");
          txtSize.setTooltip(tptxtSize);
        // Initial rotation in degrees as text. It is parsed on each processing call and passed as
        // prerot, before rot and pad, in the engine's argument order.
        TextField txtPrerot = new TextField();
        txtPrerot.setAlignment(Pos.CENTER);
        Label lblPrerot = new Label("Initial Rot. Adj.");
        lblPrerot.setAlignment(Pos.CENTER);
        Tooltip tptxtPrerot = new Tooltip();
          tptxtPrerot.setText("Manually adjust rotation prior to processing." + sep + 
          		"This is to get the stamp in " + "roughly the" + sep + " correct orientation prior to processing.");
          txtPrerot.setTooltip(tptxtPrerot);
        // Final rotation adjustment as text. It is passed as rot to fix and fixMulti, and copied
        // into each row of the naming window.
        TextField txtRot = new TextField();
        txtRot.setAlignment(Pos.CENTER);
        Label lblRot = new Label("Final Rot. Adj.");
        lblRot.setAlignment(Pos.CENTER);
        Tooltip tptxtRot = new Tooltip();
          tptxtRot.setText("Fine-tune rotation after processing.");
          txtRot.setTooltip(tptxtRot);
        // Padding as text. It is parsed to a double and passed as pad to every processing call.
        TextField txtPad = new TextField();
        txtPad.setAlignment(Pos.CENTER);
        Label lblPad = new Label("Pad");
        lblPad.setAlignment(Pos.CENTER);
        Tooltip tptxtPad = new Tooltip();
          tptxtPad.setText("Set padding around edge of stamp.");
          txtPad.setTooltip(tptxtPad);

        // Batch settings overlay with prefix, suffix, output format, the target-folder switch, the
        // target path and its folder button.
        ToolBar toolbarB = new ToolBar();
        // Batch prefix. It is passed to saveImageB and fixMultiExe and starts the default names in
        // the naming window.
        TextField txtPref = new TextField();
        txtPref.setAlignment(Pos.CENTER);
        Label lblPref = new Label("Prefix");
        lblPref.setAlignment(Pos.CENTER);
        Tooltip tptxtPref = new Tooltip();
          tptxtPref.setText("Prepend a prefix to filename during batch processing.");
          txtPref.setTooltip(tptxtPref);
        // Batch suffix. It is added after the box number in the naming window's default names.
        TextField txtSuff = new TextField();
        txtSuff.setAlignment(Pos.CENTER);
        Label lblSuff = new Label("Suffix");
        lblSuff.setAlignment(Pos.CENTER);
        Tooltip tptxtSuff = new Tooltip();
          tptxtSuff.setText("Append a suffix to filename during batch processing.");
          txtSuff.setTooltip(tptxtSuff);
        // Output format choice. Its text, such as "Source" or ".png", is passed unchanged as ext
        // to saveImageB and fixMultiExe.
        ChoiceBox chExt = new ChoiceBox();
        chExt.getItems().addAll("Source",".jpg",".jpeg",".tif",".tiff",".png",".bmp");
        chExt.getSelectionModel().selectFirst();
        root.getChildren().add(chExt);
        Tooltip tptxtExt = new Tooltip();
          tptxtExt.setText("Select output format.");
          chExt.setTooltip(tptxtExt);
        // Its checked state is passed to saveImageB, fixMultiExe and saveImageMSingle as dPath,
        // together with the txtPathB text.
        CheckBox chkPatB = new CheckBox("Target");
          Tooltip tpchkPatB = new Tooltip();
          tpchkPatB.setText("Batch output to a target folder other than the source folder.");
          chkPatB.setTooltip(tpchkPatB);
        // Batch output folder. It is read-only, so it changes only through btnFolderChooser or
        // when settings are loaded or reset.
        TextField txtPathB = new TextField();
        txtPathB.setAlignment(Pos.CENTER_LEFT);
        Label lblPathB = new Label("Default Batch Output Path");
        lblPathB.setAlignment(Pos.CENTER);
        txtPathB.setEditable(false);
        Tooltip tptxtPathB = new Tooltip();
          tptxtPathB.setText("Set a target folder for saving batch-processed files.");
          txtPathB.setTooltip(tptxtPathB);
        
        ToolBar toolbarG = new ToolBar();
        // Holds the path of the image currently shown. updateImage writes it and both Reprocess
        // actions read it back, so it records which file to reload. It sits in a status bar that
        // updateImage keeps hidden.
        TextField txtName = new TextField();
        txtName.setAlignment(Pos.CENTER_RIGHT);
        Pane tbGSpacer1 = new Pane();
        HBox.setHgrow(tbGSpacer1, Priority.ALWAYS);
        // Multi-stamp mode flag. It is not placed in any layout; handlers set it and read it back
        // before calling updateImage, and btnReprocess checks it to ignore sheets.
        final CheckBox chkMulti = new CheckBox("Multi");
        chkMulti.setSelected(false);
        // File name, without the folder, of the sheet loaded for multi-stamp work. The naming
        // window takes the source extension from the text after its last dot.
        final TextField txtMultiName = new TextField();
        txtMultiName.setAlignment(Pos.CENTER_RIGHT);
        // Side column of multi-stamp controls. updateImage places it left of the sheet only when
        // multi is true.
        VBox vbM = new VBox();
        // Zoom factor for the sheet view, stored as text and never shown. Loading a sheet resets
        // it to "1.0", and the zoom buttons add or subtract 0.1.
        TextField txtMultiZoom = new TextField();
        Label lblMultiThreshold = new Label("Threshold");
        // Threshold for the sheet's own background side. It is filled from THRESHOLDW when
        // avgBGColor is above 128 and from THRESHOLDB otherwise, and replaces that one threshold
        // in multi calls.
        TextField txtMultiThreshold = new TextField();
        txtMultiThreshold.setAlignment(Pos.CENTER);
        Label lblMultiTolerance = new Label("Tolerance");
        // Tolerance passed to fixMulti. The shared default is 1.1, and it is saved and loaded with
        // the other settings.
        TextField txtMultiTolerance = new TextField();
        txtMultiTolerance.setAlignment(Pos.CENTER);
        Label lblMultiMinSize = new Label("Size");
        // Size limit passed to fixMulti as dblMinSize. The default is 115.
        TextField txtMultiMinSize = new TextField();
        txtMultiMinSize.setAlignment(Pos.CENTER);
        Label lblMultiMaxSize = new Label("Max. Size");
        // Upper size limit passed to fixMulti as dblMaxSize. The default is 1200.
        TextField txtMultiMaxSize = new TextField();
        txtMultiMaxSize.setAlignment(Pos.CENTER);
        Pane tbMSpacer1 = new Pane();
        VBox.setVgrow(tbMSpacer1, Priority.ALWAYS);
        
        // Bottom bar holding the version label, a spacer and the shared progress bar. It sits at
        // the back of crPane, under the settings overlays.
        final ToolBar toolbarCR = new ToolBar();
        Label lblVersion = new Label("v1.11");
        lblVersion.setAlignment(Pos.CENTER_RIGHT);
        Label lblCredits = new Label("credits.example");
        lblCredits.setAlignment(Pos.CENTER);
        final StackPane crPane;
        crPane = new StackPane();
        Pane tbCRSpacer1 = new Pane();
        HBox.setHgrow(tbCRSpacer1, Priority.ALWAYS);
        Pane tbCRSpacer2 = new Pane();
        HBox.setHgrow(tbCRSpacer2, Priority.ALWAYS);
        // Progress bar shared by the batch and multi tasks. Each task binds its progress property
        // to it before starting, and the success handler hides it again.
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setVisible(false);
        progressBar.setProgress(0);
        
        // Fields are filled after the seeding above, so on a first run they already show the
        // factory defaults.
        txtPad.setText(prefs.get("PADDING",""));
        txtPref.setText(prefs.get("PREFIX",""));
        txtSuff.setText(prefs.get("SUFFIX",""));
        txtSize.setText(prefs.get("SIZE",""));
        txtRot.setText(prefs.get("ROTATION",""));
        txtPrerot.setText(prefs.get("PREROTATION",""));
        txtMultiTolerance.setText(prefs.get("MULTITOLERANCE",""));
        txtMultiMinSize.setText(prefs.get("MULTIMINSIZE",""));
        txtMultiMaxSize.setText(prefs.get("MULTIMAXSIZE",""));
        
        // Each test uses wildcards on both sides, so it works as a contains check, and the first
        // match wins. A stored "Max H" matches "(.*)H(.*)" because "None" and "Percentage" were
        // tested and rejected first.
        String strSizeR = prefs.get("SIZEOPT","");
        if (strSizeR.matches("(.*)None(.*)")) {
  			chSize.setValue("None");
		} else if (strSizeR.matches("(.*)Percentage(.*)")) {
  			chSize.setValue("Percentage");
  		} else if (strSizeR.matches("(.*)H(.*)")) {
  			chSize.setValue("Max H");
  		} else if (strSizeR.matches("(.*)W(.*)")) {
  			chSize.setValue("Max W");
  		} else if (strSizeR.matches("(.*)Longest(.*)")) {
  			chSize.setValue("Longest Side");
  		}
        // "(.*)tif" has no trailing wildcard, so it matches ".tif" but not ".tiff", which falls
        // through to the tiff test. ".jpeg" likewise fails the jpg pattern and reaches the jpeg
        // test.
        String strExt = prefs.get("FORMAT","");
        if (strExt.matches("(.*)Source(.*)")) {
  			chExt.setValue("Source");
		} else if (strExt.matches("(.*)jpg(.*)")) {
  			chExt.setValue(".jpg");
  		} else if (strExt.matches("(.*)jpeg(.*)")) {
  			chExt.setValue(".jpeg");
  		} else if (strExt.matches("(.*)tif")) {
  			chExt.setValue(".tif");
  		} else if (strExt.matches("(.*)tiff(.*)")) {
  			chExt.setValue(".tiff");
  		} else if (strExt.matches("(.*)png(.*)")) {
  			chExt.setValue(".png");
  		} else if (strExt.matches("(.*)bmp(.*)")) {
  			chExt.setValue(".bmp");
  		}
        
        // The path field width follows the text length at 7 px per character plus 7, within 50 to
        // 450. "C:/Users/" has 9 characters and gives 70.
        txtPathB.setText(prefs.get("BATCHPATH",""));
        txtPathB.setMinWidth(50);
        txtPathB.setPrefWidth(txtPathB.getText().length()*7+7);
        txtPathB.setMaxWidth(450);
        txtPathB.setAlignment(Pos.CENTER_LEFT);
        
        // Only the exact text "true" ticks the target-folder box. Anything else, including empty
        // text, leaves it clear.
        String useBP = prefs.get("USEBATCHPATH","");
        if (useBP.equals("true")) {
        	chkPatB.setSelected(true);
        } else {
        	chkPatB.setSelected(false);
        }

        // At most one of the settings toggles is selected at a time, and clicking the selected one
        // clears the selection.
        final ToggleGroup tglGroup = new ToggleGroup();
        ToggleButton tglSettingsI = new ToggleButton("Image");
        ToggleButton tglSettingsB = new ToggleButton("Batch");
        ToggleButton tglSettingsG = new ToggleButton("General");
        
        tglSettingsI.setToggleGroup(tglGroup);
        tglSettingsB.setToggleGroup(tglGroup);
        tglSettingsG.setToggleGroup(tglGroup);
        
        // All three overlays start hidden. They are stacked in crPane over the bottom bar, so
        // toggling visibility decides which one covers it.
        toolbarB.setVisible(false);
        toolbarI.setVisible(false);
        toolbarG.setVisible(false);
        
        // Shows only the overlay that matches the selected toggle.
        tglGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            public void changed(ObservableValue<? extends Toggle> observable, 
                                Toggle oldValue, Toggle newValue) {
                
            		// newValue is null when the selected toggle is clicked again and the group is
            		// left empty. All overlays are then hidden and the bottom bar shows through.
            		if (newValue != null) {
            			if (newValue == tglSettingsI) {
            				toolbarI.setVisible(true);
            				toolbarB.setVisible(false);
            				toolbarG.setVisible(false);
                    	} else if (newValue == tglSettingsB) {
                    		toolbarB.setVisible(true);
                    		toolbarI.setVisible(false);
            				toolbarG.setVisible(false);
            			} else {
            				toolbarB.setVisible(false);
                    		toolbarI.setVisible(false);
                    		toolbarG.setVisible(true);
                    	}
            		} else {
            			toolbarB.setVisible(false);
                    	toolbarI.setVisible(false);
                    	toolbarG.setVisible(false);
            		}
            	}
        	});
        
        // Toolbar icons are scaled to 30 px high with their aspect ratio kept. Caching keeps the
        // rendered bitmap, so it is not resampled on every repaint.
        ImageView imgSettingsI = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsi_256.png")));
        imgSettingsI.setFitHeight(30);
        imgSettingsI.setPreserveRatio(true);
        imgSettingsI.setSmooth(true);
        imgSettingsI.setCache(true);
        
        Tooltip tptglSettingsI = new Tooltip();
        	tptglSettingsI.setText("Set image processing options.");
        	tglSettingsI.setTooltip(tptglSettingsI);
        
        ImageView imgSettingsB = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsb_256.png")));
        imgSettingsB.setFitHeight(30);
        imgSettingsB.setPreserveRatio(true);
        imgSettingsB.setSmooth(true);
        imgSettingsB.setCache(true);
        
        Tooltip tptglSettingsB = new Tooltip();
        	tptglSettingsB.setText("Set batch processing options.");
        	tglSettingsB.setTooltip(tptglSettingsB);
        
        ImageView imgSettingsG = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsg_256.png")));
        imgSettingsG.setFitHeight(30);
        imgSettingsG.setPreserveRatio(true);
        imgSettingsG.setSmooth(true);
        imgSettingsG.setCache(true);
        
        Tooltip tptglSettingsG = new Tooltip();
        	tptglSettingsG.setText("Set interface options.");
        	tglSettingsG.setTooltip(tptglSettingsG);
        
        // The Images menu repeats the toolbar actions, and the Settings menu manages stored
        // defaults.
        MenuBar menuBar = new MenuBar();
        Menu menuFile = new Menu("Images");
        Menu menuSettings = new Menu("Settings");
        // Load a single image: choose a file, process it with the current settings and show source
        // and result side by side.
        MenuItem open = new MenuItem("Load Image");
        open.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {

        		FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Image");
            // The first filter combines every supported extension and is preselected. The others
            // narrow the list to one type.
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
            
            // FC resolves the stored chooser option into the option text and the folder to open.
            whatFC result = Main.this.FC();
            final String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            // The user default folder applies on every OS. The last-folder option sets a start
            // folder only on Windows; elsewhere the chooser opens where the platform decides. The
            // OS-default option leaves the chooser untouched.
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	fileChooser.setInitialDirectory(fChooser);
            	}
            }
           
            // showOpenDialog blocks until the dialog closes and returns null on cancel, in which
            // case nothing is loaded.
            File file = fileChooser.showOpenDialog(primaryStage);
           
            if (file != null) {
            	String fName = file.getName();
            	// Loading a single image leaves multi mode. The flag is read back as false and
            	// passed to updateImage.
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	
                // The load happens before the try, and the text fields are parsed before it too,
                // so only fix and the redraw are covered by the error alert.
                stampFix.loadImage(file.getAbsolutePath(),fName);
                final String filepath = file.getAbsolutePath();

                final String 	pref = txtPref.getText();
                final String 	suff = txtSuff.getText();
                final String 	ext = chExt.getValue().toString();
                final double 	pad = Double.parseDouble(txtPad.getText());
                final double 	rot = Double.parseDouble(txtRot.getText());
                final double	prerot = Double.parseDouble(txtPrerot.getText());
                // Thresholds are read from prefs on each run, so values from the threshold dialog
                // apply to the next image without a restart.
                final int 		intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
                final int		intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
         
                try {
                		// After this call the engine's originalImage, fixedImage, avgBGColor and
                		// bbCount are passed straight to updateImage. Any exception skips the
                		// redraw and shows the threshold alert.
                		stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
                
                		// Root must be cleared first because updateImage re-adds menuBar, toolbar
                		// and crPane, and a JavaFX Parent rejects a child it already holds.
                		root.getChildren().clear();
                		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
                					stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);
                } catch (Exception e) {
                		// If fix or the redraw throws, the previous view remains and this alert
                		// names thresholds as the usual cause.
                		Alert alert = new Alert(Alert.AlertType.ERROR);
                		alert.setTitle("Image Processing");
                		alert.setHeaderText("ERROR!");
                		alert.setContentText("StampFix was unable to process the selected image." + sep + sep 
                										+ "This is normally caused by an incorrect threshold setting.");
                		alert.showAndWait();
                }
                
                
                // On Windows with the last-folder option, the folder of the loaded file is
                // remembered. "C:\scans\a.png" becomes "C:\scans\" and is stored as "C:/scans/".
                if (strFC.equals("Open to Last Folder")) {
                	 if (os.toUpperCase().contains("WINDOWS")) {
                		 String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator))+"/";
             			strFilepathO = strFilepathO.replace("\\","/");
             			prefs.put("LASTFOLDER",strFilepathO);
                	 }
                 }
            } 
        }
        });

        // Process every image in a chosen folder in the background. Each result is saved with the
        // batch prefix, suffix, format and target settings.
        MenuItem folder = new MenuItem("Batch Process Folder");
        folder.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select a Folder");
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	directoryChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	directoryChooser.setInitialDirectory(fChooser);
            	}
            }
            
            final File dir = directoryChooser.showDialog(primaryStage);
            if (dir != null) {
            	
            	// An empty path goes to updateImage, which writes it into txtName, so Reprocess
            	// does nothing until another single image is loaded.
            	final String filepathR = "";
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	// Clearing both engine images makes updateImage show the placeholder instead of
            	// the last single result while the batch runs.
            	stampFix.originalImage = null;
            	stampFix.fixedImage = null;
            	
            	final String pref = txtPref.getText();
            	final String suff = txtSuff.getText();
            	final String ext = chExt.getValue().toString();
            	
            	root.getChildren().clear();
           		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
           				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);

           		
           		// The resize choice is reduced to a code for resize: N none, P percentage, H max
           		// height, W max width, L longest side. "N" stays the fallback if no test matches.
           		String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			final String strSize = txtSize.getText();
      			// The size is parsed on the FX thread before the task starts. Text that is not a
      			// number stops the handler here, with no alert and no files touched.
      			Double dblX = Double.parseDouble(strSize);
      			// strX is reassigned above, so the anonymous Task cannot capture it. This final
      			// copy is what the worker thread reads.
      			final String strX2 = strX;
           		
           		// Only file names ending in a supported extension are kept, compared in lower
           		// case, so "SCAN.JPG" and "scan.jpg" both pass.
           		final File[] listOfFiles = dir.listFiles(new FilenameFilter() {
                   public boolean accept(File dir, String name) {
                       return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") 
                    		   					|| name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
                   }
               });
               
               // The task starts only when at least one image matched. An empty folder gets the
               // alert in the else branch.
               if (listOfFiles.length >= 1) {
               		
            	   	// Names of files that threw during processing. The worker thread appends to
            	   	// it, and the success handler reads it after the task has finished.
            	   	final ArrayList<String> strLNP = new ArrayList<String>();
            	   	// Control texts are captured here on the FX thread so the worker thread reads
            	   	// plain strings rather than live controls. They are parsed per file, so bad
            	   	// text fails every file and lists them all.
            	   	final String strPad = txtPad.getText();
            	   	final String strRot = txtRot.getText();
            	   	final String strPrerot = txtPrerot.getText();
            	   	final Boolean dPath = chkPatB.isSelected();
            	   	final String PathB = txtPathB.getText();
            	   
                   // The Task result is the number of files that went through load, processing,
                   // resize and save without an exception.
                   Task<Integer> task = new Task<Integer>() {
                	   @Override protected Integer call() throws Exception {
                		   	
                		   int intCount = 0;
                		   // The worker thread must not change scene nodes directly, so visibility
                		   // changes are posted to the FX thread.
                		   Platform.runLater(() -> progressBar.setVisible(true));
                		   for (int i=0; i < listOfFiles.length; i++) {
	                		   try {
	                			   		// Each file goes through load, fix, resize and save on the
	                			   		// one shared engine, in that order, because each step
	                			   		// reads what the previous one left. An exception anywhere
	                			   		// skips the rest for that file and records its name.
	                			   		stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());
	        		               		final double pad = Double.parseDouble(strPad);
	        			                final double rot = Double.parseDouble(strRot);
	        			                final double prerot = Double.parseDouble(strPrerot);
	        			                // Thresholds are re-read from Preferences for every file,
	        			                // and Preferences may be read from this worker thread.
	        			                final int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
	        			                final int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
	        			                stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
	        			                
	        			                stampFix.resize(strX2, dblX);
	        			                stampFix.saveImageB(pref, suff, ext, dPath, PathB);
	        			                
	        			                // For each processed file the settings overlays are hidden
	        			                // and the toggles cleared on the FX thread, so changes
	        			                // made mid-batch are not shown as if they applied.
	        			                Platform.runLater(() -> {
	        			                toolbarI.setVisible(false);
		        						toolbarB.setVisible(false);
		        						toolbarG.setVisible(false);
		        						tglSettingsI.setSelected(false);
		        						tglSettingsB.setSelected(false);
		        						tglSettingsG.setSelected(false);
	        			                });
	        			                
	        			                // Progress is reported as work done over total. After the
	        			                // third of twelve files the bound bar shows 3/12, which is
	        			                // 0.25. Failed files skip this call, so the bar can pause
	        			                // until a later file succeeds.
	        			                updateProgress(i+1, listOfFiles.length);
	        			                
	        			                intCount++;
	                		   		} catch (Exception e) {
	                		   			String f = listOfFiles[i].getName();
	                		   			strLNP.add(f);
	                		   		}
	                		   }
                		   
                		   // The processed image is cleared at the end, so Save returns early
                		   // after a batch instead of saving the last batch file again.
                		   stampFix.fixedImage = null;
                		   return intCount;
                             
                    }
                    };
                    	// The bar is bound before the thread starts, so the first progress update
                    	// reaches it. While bound, its progress cannot be set directly.
                    	progressBar.progressProperty().bind(task.progressProperty());
                    	new Thread(task).start();
                    	
                    	// The listener is added after start yet still sees success, because task
                    	// state changes are posted to the FX thread, which is busy running this
                    	// handler until it returns.
                    	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                    		public void handle(WorkerStateEvent t) {
                    			int intCountx = task.getValue();
                    			// The result counts successes only. Anything below the number of
                    			// listed files switches to the warning that lists the failed
                    			// names.
                    			if (intCountx == listOfFiles.length) {
                    				Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        			alert.setTitle("Batch Processing");
                        			alert.setHeaderText("Success!");
                        			alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
                        			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        			alert.showAndWait();
                    			} else {
                    				Alert alert = new Alert(Alert.AlertType.WARNING);
                        			alert.setTitle("Batch Processing");
                        			alert.setHeaderText("WARNING!");
                        			alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
                        			Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                        			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        			
                					// Failed names are joined one per line for the expandable text
                					// area. Two failures give "a.png" + sep + "b.tif" + sep.
                					String strLNP2 = "";
                					for (int i = 0; i < strLNP.size(); i++) {
                						strLNP2 = strLNP2 + strLNP.get(i) + sep;
                					}
                					TextArea textArea = new TextArea(strLNP2);
                					textArea.setEditable(false);
                					textArea.setWrapText(true);
                					textArea.setMaxWidth(Double.MAX_VALUE);
                					textArea.setMaxHeight(Double.MAX_VALUE);
                					GridPane.setVgrow(textArea, Priority.ALWAYS);
                					GridPane.setHgrow(textArea, Priority.ALWAYS);
                					// The grid lets the read-only text area grow inside the
                					// alert's expandable details section.
                					GridPane expContent = new GridPane();
                					expContent.setMaxWidth(Double.MAX_VALUE);
                					expContent.add(label, 0, 0);
                					expContent.add(textArea, 0, 1);
                					alert.getDialogPane().setExpandableContent(expContent);
                					alert.showAndWait();
                        		}
                    			// The bar is hidden only from the success handler, after the user
                    			// closes the alert.
                    			progressBar.setVisible(false);
                        	}	
                    	});
                    
                    	// The window is resized to fit the placeholder layout built by updateImage
                    	// above.
                    	primaryStage.sizeToScene();
                    	
                    	// A folder batch stores the chosen folder itself, without a trailing
                    	// slash, with backslashes turned into forward slashes.
                    	if (strFC.equals("Open to Last Folder")) {
                      	 if (os.toUpperCase().contains("WINDOWS")) {
                      		 String dirO = dir.toString();
        	                	 dirO = dirO.replace("\\","/");
        	                	 prefs.put("LASTFOLDER",dirO);
                      	 }
                       }
               } else {
            	   		// No file in the folder had a supported extension, so no task is started.
            	   		Alert alert = new Alert(Alert.AlertType.WARNING);
             			alert.setTitle("Batch Processing");
             			alert.setHeaderText("OOPS!");
             			alert.setContentText("No images in selected folder.");
             			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
       					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
             			alert.showAndWait();
               }
            	
            }
        }
        });

        // Process a chosen set of image files in the background, with the same save settings as
        // the folder batch.
        MenuItem files = new MenuItem("Batch Process Files");
        files.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select Files");
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
           
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	fileChooser.setInitialDirectory(fChooser);
            	}
            }
            
            // A multi-select open dialog returns null on cancel and otherwise a list of the
            // selected files.
            final List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);
                   
            if (list != null) {
            	
            	String filepathR = "";
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	stampFix.originalImage = null;
            	stampFix.fixedImage = null;
            	
            	String pref = txtPref.getText();
            	String suff = txtSuff.getText();
            	String ext = chExt.getValue().toString();
            	
            	root.getChildren().clear();
           		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
           				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);

           		
           		String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			final String strX2 = strX;
            	
      			// Total count and the last file's path are captured before the task starts. The
      			// path later sets the remembered folder.
      			final int intTotal = list.size();
      			final String strFP = list.get(intTotal-1).getAbsolutePath();
      			
	      			// Collects names of files that threw, written by the worker thread and read by
	      			// the success handler.
	      			final ArrayList<String> strLNP = new ArrayList<String>();
	      			final String strPad = txtPad.getText();
	      			final String strRot = txtRot.getText();
	      			final String strPrerot = txtPrerot.getText();
	      			final Boolean dPath = chkPatB.isSelected();
	      			final String PathB = txtPathB.getText();
	          	   
	                Task<Integer> task = new Task<Integer>() {
	             	   @Override protected Integer call() throws Exception {
	            		   	
	             		   int intCount = 0;
	             		   Platform.runLater(() -> progressBar.setVisible(true));
	             		   for (final File f : list) {
		                		   try {
		                			   		// The file's position in the list drives progress. The
		                			   		// third of eight files reports 3/8, even if earlier
		                			   		// files failed.
		                			   		int intFile = list.indexOf(f);
		                			   		// Each file goes through the same sequence of load,
		                			   		// fix, resize and batch save on the shared engine, and
		                			   		// an exception skips the file and records its name.
		                			   		stampFix.loadImage(f.getAbsolutePath(), f.getName());
		        		               		final double pad = Double.parseDouble(strPad);
		        			                final double rot = Double.parseDouble(strRot);
		        			                final double prerot = Double.parseDouble(strPrerot);
		        			                final int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
		        			                final int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
		        			                stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
		        			                
		        			                stampFix.resize(strX2, dblX);
		        			                stampFix.saveImageB(pref, suff, ext, dPath, PathB);
		        			                
		        			                Platform.runLater(() -> {
		        			                toolbarI.setVisible(false);
			        						toolbarB.setVisible(false);
			        						toolbarG.setVisible(false);
			        						tglSettingsI.setSelected(false);
			        						tglSettingsB.setSelected(false);
			        						tglSettingsG.setSelected(false);
		        			                });
		        			                
		        			                updateProgress(intFile+1, intTotal);
		        			                
		        			                intCount++;
		                		   		} catch (Exception e) {
		                		   			String strf = f.getName();
		                		   			strLNP.add(strf);
		                		   		}
	                		   }
	             		   
	             		   // Clearing the processed image stops the single-image Save from writing
	             		   // the last batch file again.
	             		   stampFix.fixedImage = null;
	             		   return intCount;
	                          
	                 }
	                 };
	                 	// Progress is bound to this task before it starts, replacing any earlier
	                 	// binding.
	                 	progressBar.progressProperty().bind(task.progressProperty());
	                 	new Thread(task).start();
	                 	
	                 	// Runs on the FX thread when call() returns. Per-file exceptions are
	                 	// caught inside call(), so this handler fires even when every file failed.
	                 	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
	                 		public void handle(WorkerStateEvent t) {
	                 			int intCountx = task.getValue();
	                 			// Success needs every selected file processed. A shorter count
	                 			// shows the warning with the failed names.
	                 			if (intCountx == intTotal) {
	                 				Alert alert = new Alert(Alert.AlertType.INFORMATION);
	                     			alert.setTitle("Batch Processing");
	                     			alert.setHeaderText("Success!");
	                     			alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
	                     			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
	             					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	                     			alert.showAndWait();
	                 			} else {
	                 				Alert alert = new Alert(Alert.AlertType.WARNING);
	                     			alert.setTitle("Batch Processing");
	                     			alert.setHeaderText("WARNING!");
	                     			alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
	                     			Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
	                     			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
	             					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	                     			
	             					String strLNP2 = "";
	             					for (int i = 0; i < strLNP.size(); i++) {
	             						strLNP2 = strLNP2 + strLNP.get(i) + sep;
	             					}
	             					TextArea textArea = new TextArea(strLNP2);
	             					textArea.setEditable(false);
	             					textArea.setWrapText(true);
	             					textArea.setMaxWidth(Double.MAX_VALUE);
	             					textArea.setMaxHeight(Double.MAX_VALUE);
	             					GridPane.setVgrow(textArea, Priority.ALWAYS);
	             					GridPane.setHgrow(textArea, Priority.ALWAYS);
	             					GridPane expContent = new GridPane();
	             					expContent.setMaxWidth(Double.MAX_VALUE);
	             					expContent.add(label, 0, 0);
	             					expContent.add(textArea, 0, 1);
	             					alert.getDialogPane().setExpandableContent(expContent);
	             					alert.showAndWait();
	                     		}
	                 			progressBar.setVisible(false);
	                     	}	
	                 	});
	                 
	                 	// Resizes the window to the placeholder layout shown during the batch.
	                 	primaryStage.sizeToScene();
	                 	
	                 	if (strFC.equals("Open to Last Folder")) {
		                   	 if (os.toUpperCase().contains("WINDOWS")) {
		                   		// On Windows the last file's folder is remembered. "C:\in\z.jpg"
		                   		// becomes "C:/in/".
		                   		String strFilepathO = strFP.substring(0, strFP.lastIndexOf(File.separator))+"/";
	        	                strFilepathO = strFilepathO.replace("\\","/");
	        	                prefs.put("LASTFOLDER",strFilepathO);
		                   	 }
	                    }

            } 
        }
        });

        // Load one sheet holding several stamps, detect their boxes with fixMulti and show the
        // sheet in multi mode with the side controls.
        MenuItem batchimage = new MenuItem("Batch Process Image");
        batchimage.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {

        		FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select File");
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
            		fileChooser.setInitialDirectory(fChooser);
            	}
            }
           
            File file = fileChooser.showOpenDialog(primaryStage);
           
            if (file != null) {
            	String fName = file.getName();
            	// Only the file name is kept here, because the naming window needs just its
            	// extension.
            	txtMultiName.setText(fName);
            	// Multi mode is switched on so updateImage places vbM and applies the zoom factor.
            	chkMulti.setSelected(true);
            	boolean multi = chkMulti.isSelected();
            	
            	stampFix.loadImage(file.getAbsolutePath(), fName);
                String filepath = file.getAbsolutePath();
                
                String pref = txtPref.getText();
                String suff = txtSuff.getText();
                String ext = chExt.getValue().toString();
                double pad = Double.parseDouble(txtPad.getText());
                double rot = Double.parseDouble(txtRot.getText());
                double prerot = Double.parseDouble(txtPrerot.getText());
                int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
                int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
         
                String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			String strX2 = strX;
      			
    			Boolean dPath = chkPatB.isSelected();
    			String PathB = txtPathB.getText();
                
                // avgBGColor is read right after loadImage and before fixMulti. Above 128 counts
                // as a light background, so the white threshold seeds the editable field;
                // otherwise the black one does.
                if (stampFix.avgBGColor > 128) {
                	txtMultiThreshold.setText(prefs.get("THRESHOLDW", ""));
                } else {
                	txtMultiThreshold.setText(prefs.get("THRESHOLDB", ""));
                }
                
                try {
            			// A new sheet starts at zoom 1.0, and that zoom is passed to updateImage
            			// below.
            			txtMultiZoom.setText("1.0");
            			double dblMultiTolerance = Double.parseDouble(txtMultiTolerance.getText());
            			double dblMinSize = Double.parseDouble(txtMultiMinSize.getText());
            			double dblMaxSize = Double.parseDouble(txtMultiMaxSize.getText());
	                // On a light background the edited threshold replaces the white value and the
	                // stored black value is passed unchanged. On a dark background the roles swap.
	                if (stampFix.avgBGColor > 128) {
	                		stampFix.fixMulti(pad, rot, prerot, Integer.parseInt(txtMultiThreshold.getText()), intThresholdB,
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                } else {
	                		stampFix.fixMulti(pad, rot, prerot, intThresholdW, Integer.parseInt(txtMultiThreshold.getText()), 
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                }
	                
	                root.getChildren().clear();
	                // The label is set before the redraw, because updateImage adds vbM, which
	                // contains this label, back into the grid.
	                lblMultiCount.setText(String.valueOf(stampFix.bbCount));
	                double dblZoom = Double.parseDouble(txtMultiZoom.getText());
	                // Multi mode places the sheet in a scroll pane next to vbM. The box count and
	                // zoom factor come from this detection run.
	                Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	                					stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, dblZoom);
	            } catch (Exception e) {
	            		Alert alert = new Alert(Alert.AlertType.ERROR);
	            		alert.setTitle("Image Processing");
	            		alert.setHeaderText("ERROR!");
	            		alert.setContentText("StampFix was unable to process the selected image." + sep + sep 
	            											+ "This is normally caused by an incorrect threshold setting.");
	            		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
     					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	            		alert.showAndWait();
	            }
			        
	            // Resizes the window after the multi layout or after the error alert.
	            primaryStage.sizeToScene();
	                
	            if (strFC.equals("Open to Last Folder")) {
	               	 if (os.toUpperCase().contains("WINDOWS")) {
	               		 String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator))+"/";
		                strFilepathO = strFilepathO.replace("\\","/");
		                prefs.put("LASTFOLDER",strFilepathO);
	               	 }
	            }
	        	
	        }
        }
        });

        // Save the currently shown processed image to a file the user chooses, applying the resize
        // settings first.
        MenuItem save = new MenuItem("Save Image");
        save.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {

        		// Nothing is saved unless a single image has been processed. Batch runs clear
        		// fixedImage, so this also returns after them.
        		if (stampFix.fixedImage == null) {
  				  return;
            }
        	
	        	FileChooser fileChooser = new FileChooser();
	          fileChooser.setTitle("Save Image");
	          FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
	          FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
	          FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
	          FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
	          FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
	          FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
	          // No combined filter is offered here. The selected filter sets the file type offered
	          // in the save dialog.
	          fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
	          
	          whatFC result = Main.this.FC();
	          String strFC = result.getFC();
	          String strFCret = result.getFCret();
	          
	          if (strFC.equals("Open to User Default Folder")) {
	          	File fChooser = new File(strFCret);
	          	fileChooser.setInitialDirectory(fChooser);
	          } else if (strFC.equals("Open to Last Folder")) {
	          	if (os.toUpperCase().contains("WINDOWS")) {
	          		File fChooser = new File(strFCret);
	          		fileChooser.setInitialDirectory(fChooser);
	          	}
	          }
	          
	        File file = fileChooser.showSaveDialog(primaryStage);
	
	        if (file != null) {
	            String strX = "N";
	      		  String strSizeR = chSize.getValue().toString();
	      		  if (strSizeR.matches("(.*)None(.*)")) {
	      			  strX = "N";
	        		  } else if (strSizeR.matches("(.*)Percentage(.*)")) {
	        			  strX = "P";
	        		  } else if (strSizeR.matches("(.*)Max H(.*)")) {
	        			  strX = "H";
	        		  } else if (strSizeR.matches("(.*)Max W(.*)")) {
	        			  strX = "W";
	        		  } else if (strSizeR.matches("(.*)Longest(.*)")) {
	        			  strX = "L";
	        		  }
	      		  String strSize = txtSize.getText();
	      		  Double dblX = Double.parseDouble(strSize);
	                // The size code and value are applied on the engine before saveImage writes to
	                // the chosen absolute path.
	                stampFix.resize(strX, dblX);
	                stampFix.saveImage(file.getAbsolutePath());
	              
	                // On Windows the save folder is remembered. "C:\out\s1.png" is cut at the last
	                // separator and stored as "C:/out/".
	                if (strFC.equals("Open to Last Folder")) {
	               	 if (os.toUpperCase().contains("WINDOWS")) {
	               		 String strFilepath = file.toString();
		                strFilepath = strFilepath.substring(0, strFilepath.lastIndexOf(File.separator))+"/";
		                strFilepath = strFilepath.replace("\\","/");
		                prefs.put("LASTFOLDER",strFilepath);
	               	 }
	               }
	        }
        }
        });

        // Reload the image whose path is in txtName and process it again with the current
        // settings. Unlike the toolbar Reprocess, this runs even in multi mode.
        MenuItem reprocess = new MenuItem("Reprocess");
        reprocess.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {

        		// txtName holds whatever path the last updateImage wrote. After a batch it is
        		// empty and nothing happens.
        		String filepathR = txtName.getText();
        		String fName = "";
        		if (!filepathR.isEmpty()) {
	            // An empty file name is passed because only the path is known here.
	            stampFix.loadImage(filepathR, fName);
	            
	            chkMulti.setSelected(false);
	            boolean multi = chkMulti.isSelected();
	            
	            String pref = txtPref.getText();
	            String suff = txtSuff.getText();
	            String ext = chExt.getValue().toString();
	            double pad = Double.parseDouble(txtPad.getText());
	            double rot = Double.parseDouble(txtRot.getText());
	            double prerot = Double.parseDouble(txtPrerot.getText());
	            int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
	            int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
	            
	            	// There is no try here, so a failure leaves the previous view in place without
	            	// an alert.
	            	stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
	            
	            	root.getChildren().clear();
	            	Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	            				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);
	        }
        }
        });

        // Write the current field values to Preferences so they become the defaults at the next
        // start and for Load Default Settings.
        MenuItem svsettings = new MenuItem("Save Default Settings");
        svsettings.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        	
        		Main.this.FC();
        		String strPad = txtPad.getText();
        		prefs.put("PADDING",strPad);
        		String strPref = txtPref.getText();
        		prefs.put("PREFIX",strPref);
        		String strSuff = txtSuff.getText();
        		prefs.put("SUFFIX",strSuff);     		 
        		String strSize = txtSize.getText();
        		prefs.put("SIZE",strSize);
        		
	        	String strSizeR = chSize.getValue().toString();
	        	// The resize choice is stored as its display text, for example "Max W", which the
	        	// start-up and load code maps back through their pattern tests.
	        	prefs.put("SIZEOPT",strSizeR);	        		
        		String strExt = chExt.getValue().toString();
        		prefs.put("FORMAT",strExt);   		        		
        		String strPathB = txtPathB.getText();
        		// The batch path is stored with forward slashes, so "C:\out\" becomes "C:/out/".
        		strPathB = strPathB.replace("\\", "/");
        		prefs.put("BATCHPATH",strPathB);
        		String strRot = txtRot.getText();
        		prefs.put("ROTATION",strRot);
        		String strPrerot = txtPrerot.getText();
        		prefs.put("PREROTATION",strPrerot);
        		String strMultiTolerance = txtMultiTolerance.getText();
        		prefs.put("MULTITOLERANCE",strMultiTolerance);
        		String strMultiMinSize = txtMultiMinSize.getText();
        		prefs.put("MULTIMINSIZE",strMultiMinSize);
        		String strMultiMaxSize = txtMultiMaxSize.getText();
        		prefs.put("MULTIMAXSIZE",strMultiMaxSize);
        		
            // The target-folder switch is stored as the text "true" or "false", the only forms the
            // readers compare against.
            Boolean chkPatB2 = chkPatB.isSelected();        		
            if (chkPatB2) {
            	prefs.put("USEBATCHPATH","true");
            } else {
            	prefs.put("USEBATCHPATH","false");
            }
        }
        });

        // Restore the fields from stored defaults, discarding unsaved edits in the overlays.
        MenuItem ldsettings = new MenuItem("Load Default Settings");
        ldsettings.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        	
        		Main.this.FC();
        		txtPad.setText(prefs.get("PADDING",""));
        		txtPref.setText(prefs.get("PREFIX",""));
        		txtSuff.setText(prefs.get("SUFFIX",""));
        		txtRot.setText(prefs.get("ROTATION",""));
        		txtPrerot.setText(prefs.get("PREROTATION",""));
        		txtSize.setText(prefs.get("SIZE",""));
        		txtMultiTolerance.setText(prefs.get("MULTITOLERANCE",""));
        		txtMultiMinSize.setText(prefs.get("MULTIMINSIZE",""));
        		txtMultiMaxSize.setText(prefs.get("MULTIMAXSIZE",""));

        		// The same in-order pattern tests as at start-up rebuild the resize choice from
        		// its stored text.
        		String strSizeR = prefs.get("SIZEOPT","");
        		if (strSizeR.matches("(.*)None(.*)")) {
        			chSize.setValue("None");
        		} else if (strSizeR.matches("(.*)Percentage(.*)")) {
        			chSize.setValue("Percentage");
        		} else if (strSizeR.matches("(.*)H(.*)")) {
        			chSize.setValue("Max H");
        		} else if (strSizeR.matches("(.*)W(.*)")) {
        			chSize.setValue("Max W");
        		} else if (strSizeR.matches("(.*)Longest(.*)")) {
        			chSize.setValue("Longest Side");
        		}
        		
        		// As at start-up, ".tif" matches only the pattern without a trailing wildcard, and
        		// ".tiff" reaches the next test.
        		String strExt = prefs.get("FORMAT","");
        		if (strExt.matches("(.*)Source(.*)")) {
        			chExt.setValue("Source");
        		} else if (strExt.matches("(.*)jpg(.*)")) {
        			chExt.setValue(".jpg");;
        		} else if (strExt.matches("(.*)jpeg(.*)")) {
        			chExt.setValue(".jpeg");;
        		} else if (strExt.matches("(.*)tif")) {
        			chExt.setValue(".tif");;
        		} else if (strExt.matches("(.*)tiff(.*)")) {
        			chExt.setValue(".tiff");
        		} else if (strExt.matches("(.*)png(.*)")) {
        			chExt.setValue(".png");;
        		} else if (strExt.matches("(.*)bmp(.*)")) {
        			chExt.setValue(".bmp");;
        		}
        		txtPathB.setText(prefs.get("BATCHPATH",""));
        		txtPathB.setMinWidth(50);
        		// The path field is resized to the loaded text at 7 px per character plus 7,
        		// within 50 to 450.
        		txtPathB.setPrefWidth(txtPathB.getText().length()*7+7);
        		txtPathB.setMaxWidth(450);
        		txtPathB.setAlignment(Pos.CENTER_LEFT);
        		
        		String useBP = prefs.get("USEBATCHPATH","");
        		if (useBP.equals("true")) {
        			chkPatB.setSelected(true);
        		} else {
        			chkPatB.setSelected(false);
        		}
        }
        });

        // Dialog for choosing how file and folder choosers pick their start folder, and for
        // choosing the user default folder.
        MenuItem ixsettings = new MenuItem("Interface Settings");
        ixsettings.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        	
        		Main.this.FC();
        		String strDefault = prefs.get("CHOOSEROPT","");

        		Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.initOwner(primaryStage);
            // The dialog is not modal, but showAndWait still blocks this handler until it closes.
            dialog.initModality(Modality.NONE);
            dialog.setTitle("PMGS StampFix");
            dialog.setHeaderText("Select File/Folder Chooser Behavior");
            dialog.setGraphic(new ImageView(new Image(Main.class.getResourceAsStream("/icon_question.png"))));
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
            
            ButtonType btnType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(btnType);
            
            GridPane grid = new GridPane();
            grid.setHgap(20);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 10, 10));
            
            final ChoiceBox<String> ixchDef = new ChoiceBox<>();
            ixchDef.getItems().add(0,"Open to OS Default Folder");
            ixchDef.getItems().add(1,"Open to User Default Folder");
            ixchDef.getItems().add(2,"Open to Last Folder");
            // The stored option text preselects the matching entry. Text that matches none of the
            // three entries leaves no visible choice.
            ixchDef.setValue(strDefault);

            final TextField ixtxtChooser = new TextField();
            ixtxtChooser.setText(prefs.get("CHOOSER",""));
            ixtxtChooser.setEditable(false);
            Tooltip tpixtxtChooser = new Tooltip();
	            tpixtxtChooser.setText("Set a default folder for file/folder chooser.");
	            ixtxtChooser.setTooltip(tpixtxtChooser);
            
            Label ixlblChooser = new Label(
            		"Default OS behavior varies by OS." + sep + sep + 
                     "Later Windows versions default to the \"User Home\"." + sep + sep +
                     "Mac OS X defaults to the last folder which was opened," + sep + 
                     "so \"Open to Last Folder\" will equal \"Open to OS Default Folder\".");
            
            
            // Picks the user default folder and appends the OS separator. "C:\photos" becomes
            // "C:\photos\", and at store time that becomes "C:/photos/".
            Button ixbtnFolder = new Button("");
            GridPane.setHalignment(ixbtnFolder, HPos.RIGHT);
            ixbtnFolder.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    DirectoryChooser directoryChooser = new DirectoryChooser();
                    directoryChooser.setTitle("Select a Folder");
                    File dir = directoryChooser.showDialog(primaryStage);
                    if (dir != null) {
                        String strPath = "", strOSc = "";
                        strPath = dir.getAbsolutePath();
                        String os1 = System.getProperty("os.name");
                        if (os1.toUpperCase().contains("WINDOWS")) {
                        		strOSc = "\\";
                        } else if (os1.toUpperCase().contains("OS X")) {
                        		strOSc = "/";
                        } else if (os1.toUpperCase().contains("LINUX")) {
                        		strOSc = "/";
                        }
                            ixtxtChooser.setText(strPath + strOSc);
                            ixtxtChooser.setAlignment(Pos.CENTER_LEFT);
                    } 
                }
            });
            ImageView imgixFC = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
            imgixFC.setFitHeight(16);
            imgixFC.setPreserveRatio(true);
            imgixFC.setSmooth(true);
            imgixFC.setCache(true);
            ixbtnFolder.setGraphic(imgixFC);
            Tooltip tpixbtnFolder = new Tooltip();
	            tpixbtnFolder.setText("Set a default folder for file/folder chooser.");
	            ixbtnFolder.setTooltip(tpixbtnFolder);
            
            grid.add(ixlblChooser, 0, 0, 1, 3);
            grid.add(ixchDef, 1, 0, 1, 1);
            grid.add(ixtxtChooser, 1, 1, 1, 1);
            grid.add(ixbtnFolder, 1, 2, 1, 1);
            
            dialog.getDialogPane().setContent(grid);

            // Only the OK button produces a result. Closing the window gives null, so the Optional
            // is empty and nothing is stored.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == btnType) {
                    return new Pair<>(ixchDef.getValue(), ixtxtChooser.getText());
                }
                return null;
            });

            Optional<Pair<String, String>> resultd = dialog.showAndWait();

            resultd.ifPresent(pair -> {
            	
            		String strFCDefOpt = pair.getKey();
            		String strFCDefPath = pair.getValue();
            		// Backslashes are turned into forward slashes before storing, matching the
            		// other stored paths.
            		strFCDefPath = strFCDefPath.replace("\\","/");
            		prefs.put("CHOOSEROPT",strFCDefOpt);
            		prefs.put("CHOOSER",strFCDefPath);
            	
            	});
        	}
        });

        // Dialog for editing the white and black background thresholds stored in Preferences.
        MenuItem threshsettings = new MenuItem("Threshold Settings");
        threshsettings.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        	
        		Dialog<Pair<String, String>> dialog = new Dialog<>();
            dialog.initOwner(primaryStage);
            dialog.initModality(Modality.NONE);
            dialog.setTitle("PMGS StampFix");
            dialog.setHeaderText("Set White & Black Thresholds");
            dialog.setGraphic(new ImageView(new Image(Main.class.getResourceAsStream("/icon_question.png"))));
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
            
            ButtonType btnType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(btnType);
            
            GridPane grid = new GridPane();
            grid.setHgap(20);
            grid.setVgap(10);
            grid.setPadding(new Insets(20, 20, 10, 10));
            

            // Pre-filled from the stored white threshold. Handlers parse it with Integer.parseInt
            // on every processing run.
            TextField txtThresholdW = new TextField();
            txtThresholdW.setMaxWidth(50);
            txtThresholdW.setAlignment(Pos.CENTER);
            txtThresholdW.setText(prefs.get("THRESHOLDW",""));
            Label lblThresholdW = new Label("White");
            Tooltip tpThresholdW = new Tooltip();
	            tpThresholdW.setText("Set white background threshold.");
	            txtThresholdW.setTooltip(tpThresholdW);
	        
	        TextField txtThresholdB = new TextField();
            txtThresholdB.setMaxWidth(50);
            txtThresholdB.setAlignment(Pos.CENTER);
            txtThresholdB.setText(prefs.get("THRESHOLDB",""));
            Label lblThresholdB = new Label("Black");
            Tooltip tpThresholdB = new Tooltip();
	            tpThresholdB.setText("Set black background threshold.");
	            txtThresholdB.setTooltip(tpThresholdB);
            
	        Label lblThreshold1 = new Label(
			   "These settings are critical to the accuracy of the app." + sep + sep +
               "For this reason, care should be taken in adjusting these " + sep +
               "settings. Incorrect settings won't do permanent damage, " + sep +
               "but will lead to inaccurate rotate/crop results or error messages.");
            
            Label lblThreshold2 = new Label(sep + 
            		"To understand what these settings do, think of a color bar ranging" + " from pure black" + sep +
            		" at one end (0), to pure white at the other (255)." + sep + sep +
            		"The threshold settings define the point on the bar where the app determines what"+sep+
            		"is background and what is stamp -- everything to one side is background, everything " + sep +
            		"to the other is stamp.  The setting used depends on the background (white threshold "+sep+
            		"for white backgrounds, black threshold for black backgrounds)." + sep + sep +
            		"If scanning white stamps on a black background (or vice versa), the \"sweet spot\"" + sep +
            		"will be large.  For white/white or black/black, however, it will be quite small," + sep +
            		"sometimes a single number.");
            
            ImageView imgThresholdBar = new ImageView(new Image(Main.class.getResourceAsStream("/threshold_bar.png")));
            imgThresholdBar.setFitHeight(75);
            imgThresholdBar.setPreserveRatio(true);
            imgThresholdBar.setSmooth(true);
            imgThresholdBar.setCache(true);
            HBox hbImg = new HBox();
            hbImg.getChildren().addAll(imgThresholdBar);
            hbImg.setAlignment(Pos.CENTER);
            
            grid.add(lblThreshold1, 0, 0, 1, 2);
            grid.add(txtThresholdW, 1, 0, 1, 1);
            grid.add(lblThresholdW, 2, 0, 1, 1);
            grid.add(txtThresholdB, 1, 1, 1, 1);
            grid.add(lblThresholdB, 2, 1, 1, 1);
            grid.add(hbImg, 0, 2, 3, 1);
            grid.add(lblThreshold2, 0, 3, 3, 1);
            
            dialog.getDialogPane().setContent(grid);

            // OK returns both texts as a pair. Closing the dialog any other way stores nothing.
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == btnType) {
                    return new Pair<>(txtThresholdW.getText(), txtThresholdB.getText());
                }
                return null;
            });

            Optional<Pair<String, String>> resultd = dialog.showAndWait();

            resultd.ifPresent(pair -> {
            	
            		String strThresholdW = pair.getKey();
            		String strThresholdB = pair.getValue();
            		
            		// Texts are stored without checks. A value such as "24o" is accepted here and
            		// makes the next processing call throw when it is parsed.
            		prefs.put("THRESHOLDW",strThresholdW);
            		prefs.put("THRESHOLDB",strThresholdB);
            	
            });
        }
        });

        // Restore factory defaults in both Preferences and the visible fields, after confirmation.
        MenuItem resetsettings = new MenuItem("Reset Settings");
        resetsettings.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        		
        		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    			alert.setTitle("PMGS StampFix");
    			alert.setHeaderText("Reset Settings");
    			alert.setContentText("Replace user default settings with factory defaults?" + sep + sep);
    			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
    			Optional<ButtonType> result = alert.showAndWait();
    			// Only OK applies the reset. Cancel leaves every stored value and field unchanged.
    			if (result.get() == ButtonType.OK) {
    					prefs.put("PADDING", "10");
		        		prefs.put("ROTATION", "0");
		        		prefs.put("PREROTATION", "0");
		        		prefs.put("USEBATCHPATH", "false");
		        		prefs.put("SIZEOPT", "None");
		        		prefs.put("CHOOSEROPT", "Open to OS Default Folder");
		        		prefs.put("FORMAT", "Source");
		        		prefs.put("PREFIX", "");
		        		prefs.put("SUFFIX", "");
		        		prefs.put("SIZE", "500");
		        		prefs.put("THRESHOLDW", "240");
		        		prefs.put("THRESHOLDB", "100");
		        		prefs.put("MULTITOLERANCE", "1.1");
		        		prefs.put("MULTIMINSIZE", "115");
		        		prefs.put("MULTIMAXSIZE", "1200");
		        		// The same OS-dependent default folders as at first start are written for
		        		// the batch path, last folder and chooser folder.
		        		if (os.toUpperCase().contains("WINDOWS")) {
		            		prefs.put("BATCHPATH", "C:/Users/");
		            		prefs.put("LASTFOLDER", "C:/Users/");
		            		prefs.put("CHOOSER", "C:/Users/");
		            	} else {
		            		prefs.put("BATCHPATH", "/Users/");
		            		prefs.put("LASTFOLDER", "/Users/");
		            		prefs.put("CHOOSER", "/Users/");
		            	}
		        		// Fields are refreshed from the values just stored, so the overlays match
		        		// the factory settings straight away.
		        		txtPad.setText(prefs.get("PADDING",""));
		        		txtPref.setText(prefs.get("PREFIX",""));
		        		txtSuff.setText(prefs.get("SUFFIX",""));
		        		txtRot.setText(prefs.get("ROTATION",""));
		        		txtPrerot.setText(prefs.get("PREROTATION",""));
		        		txtSize.setText(prefs.get("SIZE",""));
		        		txtMultiTolerance.setText(prefs.get("MULTITOLERANCE",""));
		        		txtMultiMinSize.setText(prefs.get("MULTIMINSIZE",""));
		        		txtMultiMaxSize.setText(prefs.get("MULTIMAXSIZE",""));
	
		        		String strSizeR = prefs.get("SIZEOPT","");
		        		if (strSizeR.matches("(.*)None(.*)")) {
		        			chSize.setValue("None");
		        		} else if (strSizeR.matches("(.*)Percentage(.*)")) {
		        			chSize.setValue("Percentage");
		        		} else if (strSizeR.matches("(.*)H(.*)")) {
		        			chSize.setValue("Max H");
		        		} else if (strSizeR.matches("(.*)W(.*)")) {
		        			chSize.setValue("Max W");
		        		} else if (strSizeR.matches("(.*)Longest(.*)")) {
		        			chSize.setValue("Longest Side");
		        		}
		        		
		        		String strExt = prefs.get("FORMAT","");
		        		if (strExt.matches("(.*)Source(.*)")) {
		        			chExt.setValue("Source");
		        		} else if (strExt.matches("(.*)jpg(.*)")) {
		        			chExt.setValue(".jpg");;
		        		} else if (strExt.matches("(.*)jpeg(.*)")) {
		        			chExt.setValue(".jpeg");;
		        		} else if (strExt.matches("(.*)tif")) {
		        			chExt.setValue(".tif");;
		        		} else if (strExt.matches("(.*)tiff(.*)")) {
		        			chExt.setValue(".tiff");
		        		} else if (strExt.matches("(.*)png(.*)")) {
		        			chExt.setValue(".png");;
		        		} else if (strExt.matches("(.*)bmp(.*)")) {
		        			chExt.setValue(".bmp");;
		        		}
		        		txtPathB.setText(prefs.get("BATCHPATH",""));
		        		txtPathB.setMinWidth(50);
		        		txtPathB.setPrefWidth(txtPathB.getText().length()*7+7);
		        		txtPathB.setMaxWidth(450);
		        		txtPathB.setAlignment(Pos.CENTER_LEFT);
		        		
		        		String useBP = prefs.get("USEBATCHPATH","");
		        		if (useBP.equals("true")) {
		        			chkPatB.setSelected(true);
		        		} else {
		        			chkPatB.setSelected(false);
		        		}
    			}
        }
        });

        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            // Ends the JVM straight away, including any batch thread still running.
            System.exit(0);
        }
        });

        // Menu order sets what users see; the actions themselves come from the handlers above.
        menuFile.getItems().addAll(open, save, folder, files, batchimage, reprocess, exit);
        menuSettings.getItems().addAll(ldsettings, svsettings, ixsettings, threshsettings, resetsettings);
        menuBar.getMenus().addAll(menuFile, menuSettings);
        
        
        // Toolbar counterpart of Load Image. It follows the same flow and also puts the
        // application icon on the error alert.
        Button btnLoad = new Button("Load");
        btnLoad.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load Image");
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
            
            whatFC result = Main.this.FC();
            final String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	fileChooser.setInitialDirectory(fChooser);
            	}
            }
            
            // A cancelled dialog returns null and the button does nothing more.
            File file = fileChooser.showOpenDialog(primaryStage);
           
            if (file != null) {
            	String fName = file.getName();
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	
                // The load and field parsing run outside the try. Only processing and the redraw
                // trigger the threshold alert.
                stampFix.loadImage(file.getAbsolutePath(),fName);
                final String filepath = file.getAbsolutePath();
                
                final String  pref = txtPref.getText();
                final String  suff = txtSuff.getText();
                final String  ext = chExt.getValue().toString();
                final double  pad = Double.parseDouble(txtPad.getText());
                final double  rot = Double.parseDouble(txtRot.getText());
                final double	prerot = Double.parseDouble(txtPrerot.getText());
                final int 	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
                final int		intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));

                try {
                		// The engine is reprocessed in place. Its updated images and measurements
                		// are passed to updateImage right after.
                		stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
                
                		root.getChildren().clear();
                		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
                					stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);
                } catch (Exception e) {
                		Alert alert = new Alert(Alert.AlertType.ERROR);
                		alert.setTitle("Image Processing");
                		alert.setHeaderText("ERROR!");
                		alert.setContentText("StampFix was unable to process the selected image." + sep + sep 
                										+ "This is normally caused by an incorrect threshold setting.");
                		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                		alert.showAndWait();
                }
                
                // On Windows the loaded file's folder becomes the next last folder, stored with
                // forward slashes and a trailing slash.
                if (strFC.equals("Open to Last Folder")) {
                	 if (os.toUpperCase().contains("WINDOWS")) {
                		 String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator))+"/";
             			strFilepathO = strFilepathO.replace("\\","/");
             			prefs.put("LASTFOLDER",strFilepathO);
                	 }
                 }
            }
        } 
        });
        ImageView imgLoad = new ImageView(new Image(Main.class.getResourceAsStream("/icon_load_256.png")));
        imgLoad.setFitHeight(30);
        imgLoad.setPreserveRatio(true);
        imgLoad.setSmooth(true);
        imgLoad.setCache(true);
        
        Tooltip tpbtnLoad = new Tooltip();
        	tpbtnLoad.setText("Load and process a single image.");
        	btnLoad.setTooltip(tpbtnLoad);
        
        // Toolbar counterpart of Save Image, with the same guard on an empty processed image.
        Button btnSave = new Button("Save");
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        	
        		// Returns without a dialog when nothing has been processed, or after a batch
        		// cleared the result.
        		if (stampFix.fixedImage == null) {
        			return;
                }
        	
        		FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Image");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	fileChooser.setInitialDirectory(fChooser);
            	}
            }
            
            File file = fileChooser.showSaveDialog(primaryStage);
           
            if (file != null) {
                // The resize choice is turned into the one-letter code expected by resize, with
                // "N" as the fallback.
                String strX = "N";
      		  String strSizeR = chSize.getValue().toString();
        		  if (strSizeR.matches("(.*)None(.*)")) {
        			  strX = "N";
          		  } else if (strSizeR.matches("(.*)Percentage(.*)")) {
          			  strX = "P";
          		  } else if (strSizeR.matches("(.*)Max H(.*)")) {
          			  strX = "H";
          		  } else if (strSizeR.matches("(.*)Max W(.*)")) {
          			  strX = "W";
          		  } else if (strSizeR.matches("(.*)Longest(.*)")) {
          			  strX = "L";
          		  }
                String strSize = txtSize.getText();
                Double dblX = Double.parseDouble(strSize);
                // resize works on the engine's processed image, and saveImage then writes to the
                // chosen path.
                stampFix.resize(strX, dblX);
                stampFix.saveImage(file.getAbsolutePath());
                
                if (strFC.equals("Open to Last Folder")) {
               	 if (os.toUpperCase().contains("WINDOWS")) {
               		 String strFilepath = file.toString();
	                strFilepath = strFilepath.substring(0, strFilepath.lastIndexOf(File.separator))+"/";
	                strFilepath = strFilepath.replace("\\","/");
	                prefs.put("LASTFOLDER",strFilepath);
               	 }
                }
            } 
        } 
        });
        ImageView imgSave = new ImageView(new Image(Main.class.getResourceAsStream("/icon_save_256.png")));
        imgSave.setFitHeight(30);
        imgSave.setPreserveRatio(true);
        imgSave.setSmooth(true);
        imgSave.setCache(true);
        
        Tooltip tpbtnSave = new Tooltip();
        	tpbtnSave.setText("Save a single image.");
        	btnSave.setTooltip(tpbtnSave);
        
        // Toolbar counterpart of Batch Process Folder. It starts the same background task over all
        // supported images in the chosen folder.
        Button btnBatch = new Button("Batch Folder");
        btnBatch.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select a Folder");
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	directoryChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	directoryChooser.setInitialDirectory(fChooser);
            	}
            }
            
            // The chooser returns null on cancel, and the handler then ends without changing the
            // view.
            final File dir = directoryChooser.showDialog(primaryStage);
            if (dir != null) {
            	
            	final String filepathR = "";
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	stampFix.originalImage = null;
            	stampFix.fixedImage = null;
            	
            	final String pref = txtPref.getText();
            	final String suff = txtSuff.getText();
            	final String ext = chExt.getValue().toString();
            	
            	root.getChildren().clear();
           		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
           				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);

           		
           		String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			final String strX2 = strX;
           		
           		// The folder listing is filtered by a lower-cased extension check, so mixed-case
           		// names such as "Stamp.PNG" are included.
           		final File[] listOfFiles = dir.listFiles(new FilenameFilter() {
                   public boolean accept(File dir, String name) {
                       return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") 
                    		   					|| name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
                   }
               });
               
               if (listOfFiles.length >= 1) {
               		
            	   	final ArrayList<String> strLNP = new ArrayList<String>();
            	   	final String strPad = txtPad.getText();
            	   	final String strRot = txtRot.getText();
            	   	final String strPrerot = txtPrerot.getText();
            	   	final Boolean dPath = chkPatB.isSelected();
            	   	final String PathB = txtPathB.getText();
            	   
                   // The task runs off the FX thread and returns how many files were saved. Failed
                   // names collect in strLNP.
                   Task<Integer> task = new Task<Integer>() {
                	   @Override protected Integer call() throws Exception {
                		   	
                		   int intCount = 0;
                		   Platform.runLater(() -> progressBar.setVisible(true));
                		   for (int i=0; i < listOfFiles.length; i++) {
	                		   try {
	                			   		// Files are handled one at a time on the shared engine.
	                			   		// Load, fix, resize and save must run in this order
	                			   		// because each reads the previous step's result.
	                			   		stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());
	        		               		final double pad = Double.parseDouble(strPad);
	        			                final double rot = Double.parseDouble(strRot);
	        			                final double prerot = Double.parseDouble(strPrerot);
	        			                final int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
	        			                final int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
	        			                stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
	        			                
	        			                stampFix.resize(strX2, dblX);
	        			                stampFix.saveImageB(pref, suff, ext, dPath, PathB);
	        			                
	        			                Platform.runLater(() -> {
	        			                toolbarI.setVisible(false);
		        						toolbarB.setVisible(false);
		        						toolbarG.setVisible(false);
		        						tglSettingsI.setSelected(false);
		        						tglSettingsB.setSelected(false);
		        						tglSettingsG.setSelected(false);
	        			                });
	        			                
	        			                // Reports i+1 of the listed total. After the last file of
	        			                // five the bar reaches 5/5, which is 1.0.
	        			                updateProgress(i+1, listOfFiles.length);
	        			                
	        			                intCount++;
	                		   		} catch (Exception e) {
	                		   			String f = listOfFiles[i].getName();
	                		   			strLNP.add(f);
	                		   		}
	                		   }
                		   
                		   // The processed image is cleared so the single-image Save ignores
                		   // whatever the batch left behind.
                		   stampFix.fixedImage = null;
                		   return intCount;
                             
                    }
                    };
                    	progressBar.progressProperty().bind(task.progressProperty());
                    	new Thread(task).start();
                    	
                    	// Added after the thread starts. Success is delivered on the FX thread, so
                    	// it cannot arrive before this handler finishes.
                    	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                    		public void handle(WorkerStateEvent t) {
                    			int intCountx = task.getValue();
                    			if (intCountx == listOfFiles.length) {
                    				Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        			alert.setTitle("Batch Processing");
                        			alert.setHeaderText("Success!");
                        			alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
                        			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        			alert.showAndWait();
                    			} else {
                    				Alert alert = new Alert(Alert.AlertType.WARNING);
                        			alert.setTitle("Batch Processing");
                        			alert.setHeaderText("WARNING!");
                        			alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
                        			Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                        			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        			
                					String strLNP2 = "";
                					for (int i = 0; i < strLNP.size(); i++) {
                						strLNP2 = strLNP2 + strLNP.get(i) + sep;
                					}
                					TextArea textArea = new TextArea(strLNP2);
                					textArea.setEditable(false);
                					textArea.setWrapText(true);
                					textArea.setMaxWidth(Double.MAX_VALUE);
                					textArea.setMaxHeight(Double.MAX_VALUE);
                					GridPane.setVgrow(textArea, Priority.ALWAYS);
                					GridPane.setHgrow(textArea, Priority.ALWAYS);
                					GridPane expContent = new GridPane();
                					expContent.setMaxWidth(Double.MAX_VALUE);
                					expContent.add(label, 0, 0);
                					expContent.add(textArea, 0, 1);
                					alert.getDialogPane().setExpandableContent(expContent);
                					alert.showAndWait();
                        		}
                    			progressBar.setVisible(false);
                        	}	
                    	});
                    
                    	primaryStage.sizeToScene();
                    	
                    	// On Windows the chosen folder itself is stored, without a trailing slash,
                    	// as the next last folder.
                    	if (strFC.equals("Open to Last Folder")) {
                      	 if (os.toUpperCase().contains("WINDOWS")) {
                      		 String dirO = dir.toString();
        	                	 dirO = dirO.replace("\\","/");
        	                	 prefs.put("LASTFOLDER",dirO);
                      	 }
                       }
               } else {
            	   		Alert alert = new Alert(Alert.AlertType.WARNING);
             			alert.setTitle("Batch Processing");
             			alert.setHeaderText("OOPS!");
             			alert.setContentText("No images in selected folder.");
             			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
       					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
             			alert.showAndWait();
               }
            	
            }
        }
        });
        ImageView imgBatch = new ImageView(new Image(Main.class.getResourceAsStream("/icon_batch_256.png")));
        imgBatch.setFitHeight(30);
        imgBatch.setPreserveRatio(true);
        imgBatch.setSmooth(true);
        imgBatch.setCache(true);
        
        Tooltip tpbtnBatch = new Tooltip();
        	tpbtnBatch.setText("Batch process a folder of images.");
        	btnBatch.setTooltip(tpbtnBatch);
        
        // Toolbar counterpart of Batch Process Files. It runs the same background pipeline over
        // the files chosen in a multi-select dialog.
        Button btnBatchFile = new Button("Batch File");
        btnBatchFile.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select Files");
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
           
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
                	fileChooser.setInitialDirectory(fChooser);
            	}
            }
            
            final List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);
                   
            if (list != null) {
            	
            	String filepathR = "";
            	chkMulti.setSelected(false);
            	boolean multi = chkMulti.isSelected();
            	stampFix.originalImage = null;
            	stampFix.fixedImage = null;
            	
            	String pref = txtPref.getText();
            	String suff = txtSuff.getText();
            	String ext = chExt.getValue().toString();
            	
            	root.getChildren().clear();
           		Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
           				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);

           		
           		String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			final String strX2 = strX;
            	
      			final int intTotal = list.size();
      			// intTotal is at least one because a non-null result from the multi-select dialog
      			// is expected to hold a selection. The last file's path then gives the folder to
      			// remember.
      			final String strFP = list.get(intTotal-1).getAbsolutePath();
      			
	      			final ArrayList<String> strLNP = new ArrayList<String>();
	      			final String strPad = txtPad.getText();
	      			final String strRot = txtRot.getText();
	      			final String strPrerot = txtPrerot.getText();
	      			final Boolean dPath = chkPatB.isSelected();
	      			final String PathB = txtPathB.getText();
	          	   
	                Task<Integer> task = new Task<Integer>() {
	             	   @Override protected Integer call() throws Exception {
	            		   	
	             		   int intCount = 0;
	             		   Platform.runLater(() -> progressBar.setVisible(true));
	             		   for (final File f : list) {
		                		   try {
		                			   		// indexOf gives the file's position in the chosen list
		                			   		// for progress, for example 2/4 for the second of
		                			   		// four.
		                			   		int intFile = list.indexOf(f);
		                			   		stampFix.loadImage(f.getAbsolutePath(), f.getName());
		        		               		final double pad = Double.parseDouble(strPad);
		        			                final double rot = Double.parseDouble(strRot);
		        			                final double prerot = Double.parseDouble(strPrerot);
		        			                final int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
		        			                final int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
		        			                stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
		        			                
		        			                stampFix.resize(strX2, dblX);
		        			                stampFix.saveImageB(pref, suff, ext, dPath, PathB);
		        			                
		        			                Platform.runLater(() -> {
		        			                toolbarI.setVisible(false);
			        						toolbarB.setVisible(false);
			        						toolbarG.setVisible(false);
			        						tglSettingsI.setSelected(false);
			        						tglSettingsB.setSelected(false);
			        						tglSettingsG.setSelected(false);
		        			                });
		        			                
		        			                updateProgress(intFile+1, intTotal);
		        			                
		        			                intCount++;
		                		   		} catch (Exception e) {
		                		   			String strf = f.getName();
		                		   			strLNP.add(strf);
		                		   		}
	                		   }
	             		   
	             		   // The processed image is cleared after the loop, leaving nothing for
	             		   // the single-image Save to write.
	             		   stampFix.fixedImage = null;
	             		   return intCount;
	                          
	                 }
	                 };
	                 	progressBar.progressProperty().bind(task.progressProperty());
	                 	new Thread(task).start();
	                 	
	                 	// Chooses between the success alert and the warning with failed names by
	                 	// comparing the success count with the number of files chosen.
	                 	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
	                 		public void handle(WorkerStateEvent t) {
	                 			int intCountx = task.getValue();
	                 			if (intCountx == intTotal) {
	                 				Alert alert = new Alert(Alert.AlertType.INFORMATION);
	                     			alert.setTitle("Batch Processing");
	                     			alert.setHeaderText("Success!");
	                     			alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
	                     			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
	             					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	                     			alert.showAndWait();
	                 			} else {
	                 				Alert alert = new Alert(Alert.AlertType.WARNING);
	                     			alert.setTitle("Batch Processing");
	                     			alert.setHeaderText("WARNING!");
	                     			alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
	                     			Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
	                     			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
	             					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	                     			
	             					String strLNP2 = "";
	             					for (int i = 0; i < strLNP.size(); i++) {
	             						strLNP2 = strLNP2 + strLNP.get(i) + sep;
	             					}
	             					TextArea textArea = new TextArea(strLNP2);
	             					textArea.setEditable(false);
	             					textArea.setWrapText(true);
	             					textArea.setMaxWidth(Double.MAX_VALUE);
	             					textArea.setMaxHeight(Double.MAX_VALUE);
	             					GridPane.setVgrow(textArea, Priority.ALWAYS);
	             					GridPane.setHgrow(textArea, Priority.ALWAYS);
	             					GridPane expContent = new GridPane();
	             					expContent.setMaxWidth(Double.MAX_VALUE);
	             					expContent.add(label, 0, 0);
	             					expContent.add(textArea, 0, 1);
	             					alert.getDialogPane().setExpandableContent(expContent);
	             					alert.showAndWait();
	                     		}
	                 			progressBar.setVisible(false);
	                     	}	
	                 	});
	                 
	                 	primaryStage.sizeToScene();
	                 	
	                 	if (strFC.equals("Open to Last Folder")) {
		                   	 if (os.toUpperCase().contains("WINDOWS")) {
		                   		String strFilepathO = strFP.substring(0, strFP.lastIndexOf(File.separator))+"/";
	        	                strFilepathO = strFilepathO.replace("\\","/");
	        	                prefs.put("LASTFOLDER",strFilepathO);
		                   	 }
	                    }

            } 
        }
        });
        ImageView imgBatchFile = new ImageView(new Image(Main.class.getResourceAsStream("/icon_batch2_256.png")));
        imgBatchFile.setFitHeight(30);
        imgBatchFile.setPreserveRatio(true);
        imgBatchFile.setSmooth(true);
        imgBatchFile.setCache(true);
        
        Tooltip tpbtnBatchFile = new Tooltip();
        	tpbtnBatchFile.setText("Batch process multiple images.");
        	btnBatchFile.setTooltip(tpbtnBatchFile);
        
        // Toolbar counterpart of Batch Process Image. It loads one sheet, seeds the sheet
        // threshold from its background and runs box detection.
        Button btnBatchMulti = new Button("Batch Image");
        btnBatchMulti.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {

        		FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Select File");
            FileChooser.ExtensionFilter extFilterALL = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
            FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
            FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
            FileChooser.ExtensionFilter extFilterTIF = new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
            FileChooser.ExtensionFilter extFilterTIFF = new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
            FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
            FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
            fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	fileChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
            		fileChooser.setInitialDirectory(fChooser);
            	}
            }
           
            File file = fileChooser.showOpenDialog(primaryStage);
           
            if (file != null) {
            	String fName = file.getName();
            	// The sheet's file name is kept for the naming window, which takes its output
            	// extension from it.
            	txtMultiName.setText(fName);
            	chkMulti.setSelected(true);
            	boolean multi = chkMulti.isSelected();
            	
                stampFix.loadImage(file.getAbsolutePath(), fName);
                String filepath = file.getAbsolutePath();
                
                String pref = txtPref.getText();
                String suff = txtSuff.getText();
                String ext = chExt.getValue().toString();
                double pad = Double.parseDouble(txtPad.getText());
                double rot = Double.parseDouble(txtRot.getText());
                double prerot = Double.parseDouble(txtPrerot.getText());
                int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
                int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
         
                String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			String strX2 = strX;
      			
    			Boolean dPath = chkPatB.isSelected();
    			String PathB = txtPathB.getText();
                
                // Above 128 on the 0 to 255 scale counts as a light background, so the white
                // threshold seeds the field. Otherwise the black threshold does.
                if (stampFix.avgBGColor > 128) {
                	txtMultiThreshold.setText(prefs.get("THRESHOLDW", ""));
                } else {
                	txtMultiThreshold.setText(prefs.get("THRESHOLDB", ""));
                }
                
                try {
                		txtMultiZoom.setText("1.0");
                		double dblMultiTolerance = Double.parseDouble(txtMultiTolerance.getText());
                		double dblMinSize = Double.parseDouble(txtMultiMinSize.getText());
                		double dblMaxSize = Double.parseDouble(txtMultiMaxSize.getText());
	                // The edited threshold replaces only the side matching the background. The
	                // other stored threshold is passed unchanged.
	                if (stampFix.avgBGColor > 128) {
	                		stampFix.fixMulti(pad, rot, prerot, Integer.parseInt(txtMultiThreshold.getText()), intThresholdB,
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                } else {
	                		stampFix.fixMulti(pad, rot, prerot, intThresholdW, Integer.parseInt(txtMultiThreshold.getText()), 
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                }
	                
	                root.getChildren().clear();
	                // Shows how many boxes detection found. The naming and Go actions loop over
	                // the same bbCount.
	                lblMultiCount.setText(String.valueOf(stampFix.bbCount));
	                double dblZoom = Double.parseDouble(txtMultiZoom.getText());
	                Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	                					stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, dblZoom);
	            } catch (Exception e) {
	            		Alert alert = new Alert(Alert.AlertType.ERROR);
	            		alert.setTitle("Image Processing");
	            		alert.setHeaderText("ERROR!");
	            		alert.setContentText("StampFix was unable to process the selected image." + sep + sep 
	            											+ "This is normally caused by an incorrect threshold setting.");
	            		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
     					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	            		alert.showAndWait();
	            }
			        
	            primaryStage.sizeToScene();
	                
	            if (strFC.equals("Open to Last Folder")) {
	               	 if (os.toUpperCase().contains("WINDOWS")) {
	               		 String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator))+"/";
		                strFilepathO = strFilepathO.replace("\\","/");
		                prefs.put("LASTFOLDER",strFilepathO);
	               	 }
	            }
	        	
	        }
        } 
        });
        ImageView imgBatchMulti = new ImageView(new Image(Main.class.getResourceAsStream("/icon_batch3_256.png")));
        imgBatchMulti.setFitHeight(30);
        imgBatchMulti.setPreserveRatio(true);
        imgBatchMulti.setSmooth(true);
        imgBatchMulti.setCache(true);
        
        Tooltip tpbtnBatchMulti = new Tooltip();
        	tpbtnBatchMulti.setText("Batch process multiple images.");
        	btnBatchMulti.setTooltip(tpbtnBatchMulti);

        
        // Process the image in txtName again with the current overlay values. It does nothing
        // while a sheet is loaded in multi mode.
        Button btnReprocess = new Button("Reprocess");
        btnReprocess.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
	   
        		// Multi sheets are excluded here. They are re-detected with btnMultiRecalc
        		// instead.
        		if (!chkMulti.isSelected()) {
        			String filepathR = txtName.getText();
            		String fName = "";
            		chkMulti.setSelected(false);
            		boolean multi = chkMulti.isSelected();
	            	if (!filepathR.isEmpty()) {
		            	stampFix.loadImage(filepathR, fName);
		            
		            	String pref = txtPref.getText();
		            	String suff = txtSuff.getText();
		            	String ext = chExt.getValue().toString();
		            	double pad = Double.parseDouble(txtPad.getText());
		            	double rot = Double.parseDouble(txtRot.getText());
		            	double prerot = Double.parseDouble(txtPrerot.getText());
		            	int	intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
		            	int	intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
		            
		            	// Runs without a try, so a processing failure leaves the current view and
		            	// shows no alert.
		            	stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB, false);
		            
		            	root.getChildren().clear();
		            	Main.this.updateImage(root, primaryStage, menuBar, toolbar, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
		            				stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, 1);
	            	}
        		}
        }
        });
        ImageView imgReprocess = new ImageView(new Image(Main.class.getResourceAsStream("/icon_reprocess_256.png")));
        imgReprocess.setFitHeight(30);
        imgReprocess.setPreserveRatio(true);
        imgReprocess.setSmooth(true);
        imgReprocess.setCache(true);
        
        Tooltip tpbtnReprocess = new Tooltip();
        	tpbtnReprocess.setText("Reprocess the loaded image (useful for quickly changing padding or rotation).");
        	btnReprocess.setTooltip(tpbtnReprocess);
        
        // Picks the batch output folder and writes it, with a trailing OS separator, into the
        // read-only path field.
        Button btnFolderChooser = new Button();
        btnFolderChooser.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select a Folder");
            
            whatFC result = Main.this.FC();
            String strFC = result.getFC();
            String strFCret = result.getFCret();
            // This local copy shadows the static os field and holds the same system property.
            String os = System.getProperty("os.name");
            
            if (strFC.equals("Open to User Default Folder")) {
            	File fChooser = new File(strFCret);
            	directoryChooser.setInitialDirectory(fChooser);
            } else if (strFC.equals("Open to Last Folder")) {
            	if (os.toUpperCase().contains("WINDOWS")) {
            		File fChooser = new File(strFCret);
            		directoryChooser.setInitialDirectory(fChooser);
            	}
            }
            
            File dir = directoryChooser.showDialog(primaryStage);
            if (dir != null) {
            
            	String strPathB = "", strOSc = "";
            		strPathB = dir.getAbsolutePath();
            		os = System.getProperty("os.name");
            		if (os.toUpperCase().contains("WINDOWS")) {
            			strOSc = "\\";
            		} else if (os.toUpperCase().contains("OS X")) {
            			strOSc = "/";
            		} else if (os.toUpperCase().contains("LINUX")) {
            			strOSc = "/";
            		}
            	// The path is only shown here. It reaches Preferences when Save Default Settings
            	// is used.
            	txtPathB.setText(strPathB + strOSc);
            	txtPathB.setMinWidth(50);
        		// The field is resized to the new text. "D:\out\" has 7 characters and gives 56
        		// px.
        		txtPathB.setPrefWidth(txtPathB.getText().length()*7+7);
        		txtPathB.setMaxWidth(450);
        		txtPathB.setAlignment(Pos.CENTER_LEFT);
            
            	// With the last-folder option on Windows, the chosen folder becomes the next
            	// chooser start folder.
            	if (strFC.equals("Open to Last Folder")) {
            		if (os.toUpperCase().contains("WINDOWS")) {
            			String dirO = dir.toString();
            			dirO = dirO.replace("\\","/");
            			prefs.put("LASTFOLDER",dirO);
	               	}
	            }
            } 
        }
        });
     
        ImageView imgFolderChooser = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
        imgFolderChooser.setFitHeight(16);
        imgFolderChooser.setPreserveRatio(true);
        imgFolderChooser.setSmooth(true);
        imgFolderChooser.setCache(true);
        
        Tooltip tpbtnFolderChooser = new Tooltip();
        	tpbtnFolderChooser.setText("Select a folder for batch output.");
        	btnFolderChooser.setTooltip(tpbtnFolderChooser);
        	
        Button btnFolderChooserDef = new Button();
        btnFolderChooserDef.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
            DirectoryChooser directoryChooserDef = new DirectoryChooser();
            directoryChooserDef.setTitle("Select a Folder");
            
            File dirDef = directoryChooserDef.showDialog(primaryStage);
            if (dirDef != null) {
            
            	String strPathBDef = "", strOScDef = "";
            		strPathBDef = dirDef.getAbsolutePath();
            		String os = System.getProperty("os.name");
            		if (os.toUpperCase().contains("WINDOWS")) {
            			strOScDef = "\\";
            		} else if (os.toUpperCase().contains("OS X")) {
            			strOScDef = "/";
            		} else if (os.toUpperCase().contains("LINUX")) {
            			strOScDef = "/";
            		}
            } 
        }
        });

        ImageView imgFolderChooserDef = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
        imgFolderChooserDef.setFitHeight(16);
        imgFolderChooserDef.setPreserveRatio(true);
        imgFolderChooserDef.setSmooth(true);
        imgFolderChooserDef.setCache(true);
        
        Tooltip tpbtnFolderChooserDef = new Tooltip();
        	tpbtnFolderChooserDef.setText("Select default folder for file/folder chooser.");
        	btnFolderChooserDef.setTooltip(tpbtnFolderChooserDef);
        
        // Re-run box detection on the sheet already in the engine, using the current threshold,
        // tolerance and size fields, without reloading the file.
        Button btnMultiRecalc = new Button();
        btnMultiRecalc.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        		
        		String filepath = txtMultiName.getText();
        		chkMulti.setSelected(true);
        		boolean multi = chkMulti.isSelected();
        		
        		String pref = txtPref.getText();
        		String suff = txtSuff.getText();
        		String ext = chExt.getValue().toString();
        		double pad = Double.parseDouble(txtPad.getText());
        		double rot = Double.parseDouble(txtRot.getText());
        		double prerot = Double.parseDouble(txtPrerot.getText());
        		int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
        		int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
        		
        		String strX = "N";
      		    String strSizeR = chSize.getValue().toString();
      			if (strSizeR.matches("(.*)None(.*)")) {
      				strX = "N";
      			} else if (strSizeR.matches("(.*)Percentage(.*)")) {
      				strX = "P";
      			} else if (strSizeR.matches("(.*)Max H(.*)")) {
      				strX = "H";
      			} else if (strSizeR.matches("(.*)Max W(.*)")) {
      				strX = "W";
      			} else if (strSizeR.matches("(.*)Longest(.*)")) {
      				strX = "L";
      			}
      			String strSize = txtSize.getText();
      			Double dblX = Double.parseDouble(strSize);
      			String strX2 = strX;
      			
      			Boolean dPath = chkPatB.isSelected();
      			String PathB = txtPathB.getText();
                
        		
	            // Tolerance and size texts are parsed inside the try, so a bad value shows the
	            // same error alert as a detection failure.
	            try {
        			double dblMultiTolerance = Double.parseDouble(txtMultiTolerance.getText());
        			double dblMinSize = Double.parseDouble(txtMultiMinSize.getText());
        			double dblMaxSize = Double.parseDouble(txtMultiMaxSize.getText());
	                // The background test is the same as at load time: above 128 the field
	                // threshold stands in for the white value, otherwise for the black one.
	                if (stampFix.avgBGColor > 128) {
	                		stampFix.fixMulti(pad, rot, prerot, Integer.parseInt(txtMultiThreshold.getText()), intThresholdB,
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                } else {
	                		stampFix.fixMulti(pad, rot, prerot, intThresholdW, Integer.parseInt(txtMultiThreshold.getText()), 
	                								dblMultiTolerance, dblMinSize, dblMaxSize);
	                }
	                
	                root.getChildren().clear();
	                lblMultiCount.setText(String.valueOf(stampFix.bbCount));
	                // The current zoom is kept, so recalculating does not reset the view the user
	                // zoomed to.
	                double dblZoom = Double.parseDouble(txtMultiZoom.getText());
	                Main.this.updateImage(root, primaryStage, menuBar, toolbar, txtName.getText(), txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	                					stampFix.avgBGColor, imgSpacer, multi, vbM, stampFix.bbCount, dblZoom);
	            } catch (Exception e) {
	            		Alert alert = new Alert(Alert.AlertType.ERROR);
	            		alert.setTitle("Image Processing");
	            		alert.setHeaderText("ERROR!");
	            		alert.setContentText("StampFix was unable to process the selected image." + sep + sep 
	            											+ "This is normally caused by an incorrect threshold setting.");
	            		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
     					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	            		alert.showAndWait();
	            }
			        
	            primaryStage.sizeToScene();
	                
	        }
        });
        ImageView imgMultiRecalc = new ImageView(new Image(Main.class.getResourceAsStream("/icon_recalc_256.png")));
        imgMultiRecalc.setFitHeight(32);
        imgMultiRecalc.setPreserveRatio(true);
        imgMultiRecalc.setSmooth(true);
        imgMultiRecalc.setCache(true);
        
        Tooltip tpbtnMultiRecalc = new Tooltip();
        	tpbtnMultiRecalc.setText("Recalculate bounding boxes.");
        	btnMultiRecalc.setTooltip(tpbtnMultiRecalc);
        
        // Zoom in by 0.1 and redraw the sheet from the engine's current images in multi mode.
        Button btnMultiZoomIn = new Button();
        btnMultiZoomIn.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        		// The factor is read back from text, raised by 0.1 and written back. From 1.0 this
        		// gives 1.1, and updateImage scales the sheet's fit height to 495 times that.
        		double dblZoom = Double.parseDouble(txtMultiZoom.getText());
        		dblZoom = dblZoom + 0.1;
        		txtMultiZoom.setText(String.valueOf(dblZoom));
        		root.getChildren().clear();
	            Main.this.updateImage(root, primaryStage, menuBar, toolbar, txtName.getText(), txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	                					stampFix.avgBGColor, imgSpacer, true, vbM, stampFix.bbCount, dblZoom);
        }
        });
        ImageView imgMultiZoomIn = new ImageView(new Image(Main.class.getResourceAsStream("/icon_zoomin_64.png")));
        imgMultiZoomIn.setFitHeight(16);
        imgMultiZoomIn.setPreserveRatio(true);
        imgMultiZoomIn.setSmooth(true);
        imgMultiZoomIn.setCache(true);
        
        Tooltip tpbtnMultiZoomIn = new Tooltip();
        	tpbtnMultiZoomIn.setText("Zoom in.");
        	btnMultiZoomIn.setTooltip(tpbtnMultiZoomIn);
        
        Button btnMultiZoomOut = new Button();
        btnMultiZoomOut.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        		// Zoom out lowers the factor by 0.1 with no lower bound. From 0.1 it reaches about
        		// 0, which gives the sheet a fit height near zero.
        		double dblZoom = Double.parseDouble(txtMultiZoom.getText());
        		dblZoom = dblZoom - 0.1;
        		txtMultiZoom.setText(String.valueOf(dblZoom));
        		root.getChildren().clear();
	            Main.this.updateImage(root, primaryStage, menuBar, toolbar, txtName.getText(), txtName, crPane, stampFix.originalImage, stampFix.fixedImage, 
	                					stampFix.avgBGColor, imgSpacer, true, vbM, stampFix.bbCount, dblZoom);
        }
        });
        ImageView imgMultiZoomOut = new ImageView(new Image(Main.class.getResourceAsStream("/icon_zoomout_64.png")));
        imgMultiZoomOut.setFitHeight(16);
        imgMultiZoomOut.setPreserveRatio(true);
        imgMultiZoomOut.setSmooth(true);
        imgMultiZoomOut.setCache(true);
        
        Tooltip tpbtnMultiZoomOut = new Tooltip();
        	tpbtnMultiZoomOut.setText("Zoom out.");
        	btnMultiZoomOut.setTooltip(tpbtnMultiZoomOut);
        
        
        // Extract every detected box in the background and, if all succeed, open a modal window to
        // review, adjust, rename and save each stamp.
        Button btnMultiSetName = new Button();
        btnMultiSetName.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
	   
	        	 		String pref = txtPref.getText();
		        		String suff = txtSuff.getText();
		        		String ext = chExt.getValue().toString();
		        		double pad = Double.parseDouble(txtPad.getText());
		        		double rot = Double.parseDouble(txtRot.getText());
		        		double prerot = Double.parseDouble(txtPrerot.getText());
		        		int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
		        		int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
	        	// The sheet threshold is captured as text on the FX thread and parsed inside the
	        	// task for each box.
	        	String strMultiThreshold = txtMultiThreshold.getText();
	        	Task<Integer> task = new Task<Integer>() {
	                 @Override protected Integer call() throws Exception {
            		 
            		
		                // The box count is snapshotted at the start, so the loop and the later
		                // check use the value detection left.
		                int bbCount = stampFix.bbCount;
		                
		                Platform.runLater(() -> {
		                toolbarI.setVisible(false);
						toolbarB.setVisible(false);
						toolbarG.setVisible(false);
						tglSettingsI.setSelected(false);
						tglSettingsB.setSelected(false);
						tglSettingsG.setSelected(false);
		                });
		                
            			int intCount = 0;
            			Platform.runLater(() -> progressBar.setVisible(true));
            			// The list is cleared and refilled by the worker thread. The window built
            			// later reads it after the task succeeds.
            			lstImg.clear();
            			for (int i=0; i<bbCount; i++) {
            				try {
            						String name = String.valueOf(i+1);
            						// Each box is processed into fixedImageM without saving. The
            						// light or dark background test decides which threshold the
            						// sheet field replaces.
            						if (stampFix.avgBGColor > 128) {
        		                		stampFix.fixMultiExeSinglesNoSave(pad, rot, prerot, Integer.parseInt(strMultiThreshold), intThresholdB, i);
        		                } else {
        		                		stampFix.fixMultiExeSinglesNoSave(pad, rot, prerot, intThresholdW, Integer.parseInt(strMultiThreshold), i);
        		                }
            						// Images are appended in box order. A failed box adds nothing,
            						// so list positions match box numbers only when every box
            						// succeeds.
            						lstImg.add(stampFix.fixedImageM);
            						updateProgress(i+1, bbCount);
            						intCount++;
            				} catch (Exception e) {
            				}
            			}
            		
            			stampFix.fixedImage = null;
            			return intCount;
	                 }		                
        	 	};
        	 	
        	 	progressBar.progressProperty().bind(task.progressProperty());
            	new Thread(task).start();
            	
            	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
            		public void handle(WorkerStateEvent t) {
                 			int intCountx = task.getValue();
            			// The naming window opens only when every box was extracted. With fewer,
            			// list positions and box indices would no longer match.
            			if (intCountx == stampFix.bbCount) {
            				String filepathR = txtMultiName.getText();
            			 	// The split happens only at the last dot. "sheet.scan.png" gives
            			 	// ["sheet.scan", "png"], so the source extension is ".png".
            			 	String[] tokens = filepathR.split("\\.(?=[^\\.]+$)");
            			 	final String strSourceExt = "." + tokens[1];
            				
		        			VBox rootMV;
		        			rootMV = new VBox();
		        			
		        			final Stage stgMultiview;
		        			stgMultiview = new Stage();
		        			stgMultiview.setTitle("Set File Names");
		        			stgMultiview.setScene(new Scene(rootMV, 1000, 630));
		        			stgMultiview.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
		        			stgMultiview.initModality(Modality.APPLICATION_MODAL);
		        			
		        			// Copy of the extracted images, taken when the window opens. Its size
		        			// fixes the number of rows built below.
		        			final List<Mat> bboxes = new ArrayList<Mat>(lstImg);
		
		        			GridPane gridPane = new GridPane();
		        			
		        			// Two stamps fit in each column, so the column count is the box count
		        			// divided by two, rounded up. Five boxes give three columns of at
		        			// least 350 px.
		        			ColumnConstraints[] colConst = new ColumnConstraints[bboxes.size()];
		        			int colCount;
		        			if (bboxes.size() % 2 == 0) {
		        				colCount = bboxes.size()/2;
		        			} else {
		        				colCount = bboxes.size()/2+1;
		        			}
		        			for (int i = 0; i < colCount; i++) {
		        				colConst[i] = new ColumnConstraints();
		        				colConst[i].setMinWidth(350);
		        				gridPane.getColumnConstraints().add(colConst[i]);
		        			}
		        			
		        			gridPane.setPadding(new Insets(5, 5, 5, 5));
		        			gridPane.setHgap(24);
		        			gridPane.setVgap(8);
		        			gridPane.setMaxHeight(550);
		
		        			// Parallel arrays, one slot per box, hold that row's controls.
		        			// Handlers below read them by the same index.
		        			final TextField[] txtMthr = new TextField[bboxes.size()];
		        			final ImageView[] iv = new ImageView[bboxes.size()];
		        			final CheckBox[] chkIncl = new CheckBox[bboxes.size()];
		        			final TextField[] txtMN = new TextField[bboxes.size()];
		        			final ChoiceBox[] chME = new ChoiceBox[bboxes.size()];
		        			final TextField[] txtMprerot = new TextField[bboxes.size()];
		        			final TextField[] txtMrot = new TextField[bboxes.size()];
		        			final TextField[] txtMpad = new TextField[bboxes.size()];
		        			final TextField[] txtME = new TextField[bboxes.size()];
		        			final HBox[] hbMN = new HBox[bboxes.size()];
		        			final Pane[] hbMNSpacer1 = new Pane[bboxes.size()];
		        			final StackPane[] stpChk = new StackPane[bboxes.size()];
		        			
		        			// Settings gathered from the rows on Reprocess or Save, indexed by box
		        			// number.
		        			final List<Boolean> lstIncl = new ArrayList<Boolean>();
		        			final List<String> lstMN = new ArrayList<String>();
		        			final List<String> lstME = new ArrayList<String>();
		        			final List<Double> lstMpre = new ArrayList<Double>();
		        			final List<Double> lstMrot = new ArrayList<Double>();
		        			final List<Double> lstMpad = new ArrayList<Double>();
		        			final List<Integer> lstMthr = new ArrayList<Integer>();
		        			
		        			Tooltip[] tpchkIncl = new Tooltip[bboxes.size()];
		        			Tooltip[] tptxtMN = new Tooltip[bboxes.size()];
		        			Tooltip[] tpchME = new Tooltip[bboxes.size()];
		        			Tooltip[] tptxtMprerot = new Tooltip[bboxes.size()];
		        			Tooltip[] tptxtMrot = new Tooltip[bboxes.size()];
		        			Tooltip[] tptxtMpad = new Tooltip[bboxes.size()];
		        			Tooltip[] tptxtMthr = new Tooltip[bboxes.size()];
		
		        			// Each box takes two grid rows, image then controls, and two boxes
		        			// share a column before the next one starts.
		        			int imageCol = 0;
		        			int imageRow = 0;
		        			for (int i=0; i < bboxes.size(); i++) {
		        				// The Mat is encoded to BMP in memory so JavaFX can decode it as
		        				// an Image without a temporary file.
		        				final MatOfByte byteMatIV = new MatOfByte();
		        				Imgcodecs.imencode(".bmp", lstImg.get(i), byteMatIV);
		        				final Image ivImg = new Image(new ByteArrayInputStream(byteMatIV.toArray()));
		        				iv[i] = new ImageView();
		        				iv[i].setFitHeight(240);
		        				iv[i].setPreserveRatio(true);
		        				iv[i].setImage(ivImg);
		
		
		        				// The include box starts ticked and is overlaid on the bottom-left
		        				// corner of the stamp preview.
		        				chkIncl[i] = new CheckBox();
		        				chkIncl[i].setSelected(true);
		        				chkIncl[i].setAlignment(Pos.BOTTOM_LEFT);

		        				stpChk[i] = new StackPane();
		        				stpChk[i].getChildren().addAll(iv[i], chkIncl[i]);
		        				StackPane.setAlignment(chkIncl[i], Pos.BOTTOM_LEFT);
		        				chkIncl[i].setPadding(new Insets(0, 0, 0, 5));
		
		        				gridPane.add(stpChk[i], imageCol, imageRow);
		        				GridPane.setHalignment(iv[i], HPos.CENTER);
		        				// The controls go in the row below the image.
		        				imageRow++;

		        				hbMN[i] = new HBox();
		
		        				hbMNSpacer1[i] = new Pane();
		        				hbMNSpacer1[i].setMaxWidth(0);
		        				HBox.setHgrow(hbMNSpacer1[i], Priority.SOMETIMES);
		
		        				// Per-stamp threshold, seeded from the sheet threshold. Reprocess
		        				// falls back to the sheet value when it is empty.
		        				txtMthr[i] = new TextField();
		        				txtMthr[i].setMaxSize(45, 12);
		        				txtMthr[i].setText(txtMultiThreshold.getText());
		        				txtMthr[i].setAlignment(Pos.CENTER);

		        				txtMN[i] = new TextField();
		        				txtMN[i].setMaxSize(95, 12);
		        				// Java adds left to right, so i+1 is summed as a number before the
		        				// suffix is appended. With prefix "st", suffix "_a" and i=2 the
		        				// name is "st3_a".
		        				final String strDefaultMN = txtPref.getText()+String.valueOf(i+1+txtSuff.getText());
		        				txtMN[i].setText(strDefaultMN);
		        				txtMN[i].setAlignment(Pos.CENTER);

		        				txtME[i] = new TextField();
		        				// Per-stamp format. "Source" is swapped for the sheet's own
		        				// extension when saving.
		        				chME[i] = new ChoiceBox();
		        				chME[i].getItems().addAll("Source",".jpg",".jpeg",".tif",".tiff",".png",".bmp");
		        				chME[i].getSelectionModel().selectFirst();
		        				if (chME[i].getValue().toString().equals("Source")) {
		        					txtME[i].setText(strSourceExt);
		        				}

		        				txtMprerot[i] = new TextField();
		        				txtMprerot[i].setMaxSize(40, 12);
		        				final String strDefaultMprerot = txtPrerot.getText();
		        				txtMprerot[i].setText(strDefaultMprerot);
		        				txtMprerot[i].setAlignment(Pos.CENTER);

		        				txtMrot[i] = new TextField();
		        				txtMrot[i].setMaxSize(40, 12);
		        				final String strDefaultMrot = txtRot.getText();
		        				txtMrot[i].setText(strDefaultMrot);
		        				txtMrot[i].setAlignment(Pos.CENTER);

		        				txtMpad[i] = new TextField();
		        				txtMpad[i].setMaxSize(40, 12);
		        				final String strDefaultMpad = txtPad.getText();
		        				txtMpad[i].setText(strDefaultMpad);
		        				txtMpad[i].setAlignment(Pos.CENTER);

		        				final String strDefaultME = "0";
		        				txtME[i].setText(strDefaultME);

		        				// Row order: spacer, threshold, name, format, initial rotation,
		        				// final rotation, padding.
		        				hbMN[i].getChildren().addAll(hbMNSpacer1[i],txtMthr[i], txtMN[i], chME[i], txtMprerot[i], txtMrot[i], txtMpad[i]);
		        				hbMN[i].setAlignment(Pos.CENTER);

		        				tpchkIncl[i] = new Tooltip();
		        				tptxtMthr[i] = new Tooltip();
		        				tptxtMN[i] = new Tooltip();
		        				tpchME[i] = new Tooltip();
		        				tptxtMprerot[i] = new Tooltip();
		        				tptxtMrot[i] = new Tooltip();
		        				tptxtMpad[i] = new Tooltip();
		
		        				tpchkIncl[i].setText("Include this image in Save.");
		        				tptxtMthr[i].setText("Adjust threshold (0-255).");
		        				tptxtMN[i].setText("Complete filename, minus extension.");
		        				tpchME[i].setText("File format.");
		        				tptxtMprerot[i].setText("Set initial rotation adjustment.");
		        				tptxtMrot[i].setText("Set final rotation adjustment.");
		        				tptxtMpad[i].setText("Set padding.");
		
		        				chkIncl[i].setTooltip(tpchkIncl[i]);
		        				txtMthr[i].setTooltip(tptxtMthr[i]);
		        				txtMN[i].setTooltip(tptxtMN[i]);
		        				chME[i].setTooltip(tpchME[i]);
		        				txtMprerot[i].setTooltip(tptxtMprerot[i]);
		        				txtMrot[i].setTooltip(tptxtMrot[i]);
		        				txtMpad[i].setTooltip(tptxtMpad[i]);

		        				gridPane.add(hbMN[i], imageCol, imageRow);
		        				// After a row's controls, the row index moves on, and past row 2
		        				// it wraps to the top of the next column. Box 1 uses rows 0 and 1,
		        				// and box 2 uses rows 2 and 3 of the same column.
		        				if (++imageRow > 2) {
		        					imageRow = 0;	
		        					imageCol++;
		        				}
		        			}
		        			
		        			// The grid scrolls inside a transparent scroll pane sized to the 1000
		        			// by 630 scene minus the toolbar.
		        			ScrollPane scrPane = new ScrollPane();
		        			scrPane.setStyle("-fx-background-color: rgba(0, 0, 0, 0);");
		        			scrPane.setPrefSize(1000, 591);
		
		        			// The bulk-edit fields start from the main settings. Apply copies them
		        			// into every row.
		        			TextField txtThreshAll = new TextField();
		        			txtThreshAll.setText(txtMultiThreshold.getText());
		        			txtThreshAll.setMaxSize(45, 12);
		        			txtThreshAll.setAlignment(Pos.CENTER);
		
		        			TextField txtPrefixAll = new TextField();
		        			txtPrefixAll.setText(txtPref.getText());
		        			txtPrefixAll.setMaxSize(60, 12);
		        			txtPrefixAll.setAlignment(Pos.CENTER);
		
		        			TextField txtSuffixAll = new TextField();
		        			txtSuffixAll.setText(txtSuff.getText());
		        			txtSuffixAll.setMaxSize(60, 12);
		        			txtSuffixAll.setAlignment(Pos.CENTER);
		
		        			TextField txtPrerotAll = new TextField();
		        			txtPrerotAll.setText(txtPrerot.getText());
		        			txtPrerotAll.setMaxSize(40, 12);
		        			txtPrerotAll.setAlignment(Pos.CENTER);

		        			TextField txtRotAll = new TextField();
		        			txtRotAll.setText(txtRot.getText());
		        			txtRotAll.setMaxSize(40, 12);
		        			txtRotAll.setAlignment(Pos.CENTER);

		        			TextField txtPadAll = new TextField();
		        			txtPadAll.setText(txtPad.getText());
		        			txtPadAll.setMaxSize(40, 12);
		        			txtPadAll.setAlignment(Pos.CENTER);
		
		        			Label lblThreshAll = new Label("Threshold");
		        			lblThreshAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Label lblPrefixAll = new Label("Prefix");
		        			lblPrefixAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Label lblSuffixAll = new Label("Suffix");
		        			lblSuffixAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Label lblPrerotAll = new Label("Init. Rot.");
		        			lblPrerotAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Label lblRotAll = new Label("Final Rot.");
		        			lblRotAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Label lblPadAll = new Label("Pad");
		        			lblPadAll.setPadding(new Insets(5, 5, 5, 5));
		
		        			Button btnPrefSuffAll = new Button("Apply");
		        			
		        			// After confirmation, overwrites every row's threshold, name,
		        			// rotations and padding with the bulk values, discarding per-row
		        			// edits.
		        			btnPrefSuffAll.setOnAction(new EventHandler<ActionEvent>() {
                                public void handle(ActionEvent event) {
   
        	                		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
	        	        			alert.setTitle("PMGS StampFix");
	        	        			alert.setHeaderText("Reset Prefixes & Suffixes");
	        	        			alert.setContentText("Reset all prefixes, suffixes, and rotation/padding adjustments to new values?" + sep + sep
	        	        											+ "WARNING:  This will override any changes you've already made." + sep + sep);
	        	        			Stage dstage = (Stage) alert.getDialogPane().getScene().getWindow();
       	        					dstage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	        	        			Optional<ButtonType> result = alert.showAndWait();
	        	        			if (result.get() == ButtonType.OK) {
	        	        			
	        	        				for (int i = 0; i < bboxes.size(); i++) {
	        	        					txtMthr[i].setText(txtThreshAll.getText());
	        	        					// Names are rebuilt with the same number-then-suffix
	        	        					// order as the defaults. Prefix "x" and suffix "" give
	        	        					// "x1", "x2" and so on.
	        	        					final String strDefaultMN = txtPrefixAll.getText()+String.valueOf(i+1+txtSuffixAll.getText());
	        	        					txtMN[i].setText(strDefaultMN);
	        	        					txtMprerot[i].setText(txtPrerotAll.getText());
	        	        					txtMrot[i].setText(txtRotAll.getText());
	        	        					txtMpad[i].setText(txtPadAll.getText());
	        	        				}
	        	        			}
	                            }
                            });
		        			
		        			ImageView imgPrefSuffAll = new ImageView(new Image(Main.class.getResourceAsStream("/icon_plus_64.png")));
		        			imgPrefSuffAll.setFitHeight(16);
		        			imgPrefSuffAll.setPreserveRatio(true);
		        			imgPrefSuffAll.setSmooth(true);
		        			imgPrefSuffAll.setCache(true);
		        			btnPrefSuffAll.setGraphic(imgPrefSuffAll);
		        			
		        			
		        			// Progress bar for this window's own tasks, separate from the main
		        			// window's shared bar.
		        			ProgressBar progressBarM = new ProgressBar();
		        			progressBarM.setVisible(false);
		        			progressBarM.setProgress(0);
		        			progressBarM.setPrefWidth(80);
		        			
		        			// Re-extract every box in the background with each row's own settings
		        			// and refresh the previews.
		        			Button btnReprocessM = new Button("Reprocess");
				        	btnReprocessM.setOnAction(new EventHandler<ActionEvent>() {
		                    public void handle(ActionEvent event) {
		               	 	Task<Integer> task = new Task<Integer>() {
				               @Override protected Integer call() throws Exception {	
				            	   
				            	   Platform.runLater(() -> progressBarM.setVisible(true));
				            	   
				            	   // All setting lists and the shared image list are cleared on
				            	   // the worker thread, then rebuilt in box order below.
				            	   lstIncl.clear();
				            	   lstMthr.clear();
				            	   lstMN.clear();
				            	   lstME.clear();
				            	   lstMpre.clear();
				            	   lstMrot.clear();
				            	   lstMpad.clear();
				            	   lstImg.clear();
                                
				            	   int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
				            	   int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
				            	   
				            	   for (int i = 0; i < bboxes.size(); i++) {
				            		   lstIncl.add(chkIncl[i].isSelected());
				            		   // An empty threshold falls back to the sheet threshold, an
				            		   // empty name to the box number, and empty rotation or
				            		   // padding to 0.0.
				            		   if (txtMthr[i].getText().equals("")) {
				            			   lstMthr.add(Integer.parseInt(txtMultiThreshold.getText()));
				            		   } else {
				            			   lstMthr.add(Integer.parseInt(txtMthr[i].getText()));
				            		   }
				            		   
				            		   if (txtMN[i].getText().equals("")) {
				            			   lstMN.add(String.valueOf(i+1));
				            		   } else {
				            			   lstMN.add(txtMN[i].getText());
				            		   }
				            		   lstME.add(chME[i].getValue().toString());
				            		   if (txtMprerot[i].getText().equals("")) {
				            			   lstMpre.add(0.0);
				            		   } else {
				            			   lstMpre.add(Double.parseDouble(txtMprerot[i].getText()));
				            		   }
				            		   if (txtMrot[i].getText().equals("")) {
				            			   lstMrot.add(0.0);
				            		   } else {
				            			   lstMrot.add(Double.parseDouble(txtMrot[i].getText()));
				            		   }
				            		   if (txtMpad[i].getText().equals("")) {
				            			   lstMpad.add(0.0);
				            		   } else {
				            			   lstMpad.add(Double.parseDouble(txtMpad[i].getText()));
				            		   }
				            		   
				            		   // A box that fails extraction gets the engine's raw box
				            		   // image instead, so every index still has an image and the
				            		   // preview stays aligned.
				            		   try {
				            			   if (stampFix.avgBGColor > 128) {
					            				stampFix.fixMultiExeSinglesNoSave(lstMpad.get(i), lstMrot.get(i), lstMpre.get(i), lstMthr.get(i), intThresholdB, i);
					            		   } else {
					            				stampFix.fixMultiExeSinglesNoSave(lstMpad.get(i), lstMrot.get(i), lstMpre.get(i), intThresholdW, lstMthr.get(i), i);
					            		   }
				            			   lstImg.add(stampFix.fixedImageM);
				            		   } catch (Exception e) {
				            			   lstImg.add(stampFix.bboxes.get(i));
				            		   }
				            		   
				            	   	// Each preview is encoded here, then replaced on the FX
				            	   	// thread. Excluded stamps are shown at half opacity.
				            	   	final MatOfByte byteMatIV = new MatOfByte();
				            	   	Imgcodecs.imencode(".bmp", lstImg.get(i), byteMatIV);
	        	        				final Image ivImg = new Image(new ByteArrayInputStream(byteMatIV.toArray()));
	        	        				// The loop index changes, so a final copy is captured for
	        	        				// the lambda that runs later on the FX thread.
	        	        				final int intIV = i;
	        	        				Platform.runLater(() -> {
	        	        				iv[intIV].setFitHeight(240);
	        	        				iv[intIV].setPreserveRatio(true);
	        	        				iv[intIV].setImage(ivImg);
	        	        				if (chkIncl[intIV].isSelected() == false) {
					                		iv[intIV].setOpacity(0.5);
					                } else {
					                		iv[intIV].setOpacity(1);
					                }
	        	        				});
	        	        				updateProgress(i+1, bboxes.size());
				            	   	}
				            	   
				            	   // The result is not used. Only the success event that hides the
				            	   // bar matters.
				            	   return null;
				               }
	                		 };
	                			progressBarM.progressProperty().bind(task.progressProperty());                 		 
	                			new Thread(task).start();
	                			
	                			task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
	                				public void handle(WorkerStateEvent t) {
	                					progressBarM.setVisible(false);
	                				}	
	                			});
		                
			                }
				        });
		        			
		        			ImageView imgReprocessM = new ImageView(new Image(Main.class.getResourceAsStream("/icon_reprocess_64.png")));
		        			imgReprocessM.setFitHeight(16);
		        			imgReprocessM.setPreserveRatio(true);
		        			imgReprocessM.setSmooth(true);
		        			imgReprocessM.setCache(true);
		        			btnReprocessM.setGraphic(imgReprocessM);
		        			
		        			// Save the included stamps under their row names, using the images
		        			// from the last extraction or Reprocess.
		        			Button btnSaveNames = new Button("Save");
		        			btnSaveNames.setOnAction(new EventHandler<ActionEvent>() {
                            public void handle(ActionEvent event) {
                            		
                            		// Only inclusion, name and format are re-read here. Rotation,
                            		// padding and threshold edits take effect through Reprocess,
                            		// which rebuilds the images.
                            		lstIncl.clear();
                            		lstMN.clear();
		        	               lstME.clear();
                            		
		        	               for (int i = 0; i < bboxes.size(); i++) {
		        	            		lstIncl.add(chkIncl[i].isSelected());
		        	            		if (txtMN[i].getText().equals("")) {
		        	            			lstMN.add(String.valueOf(i+1));
		        	            		} else {
		        	            			lstMN.add(txtMN[i].getText());
		        	            		}
		        	            		// "Source" is replaced by the sheet's extension, so a row
		        	            		// left at Source for "sheet.png" saves with ".png".
		        	            		if (chME[i].getValue().toString().equals("Source")) {
		        	            			lstME.add(strSourceExt);
		        	            		} else {
		        	            			lstME.add(chME[i].getValue().toString());
		        	            		}
		        	            	}
		        	               
                            		// A detached field carries the skipped count from the worker
                            		// thread back to the success handler.
                            		final TextField tmpSkip = new TextField();
                            		tmpSkip.setText("0");
                            		
     	   		                	String strX = "N";
     	   		               		String strSizeR = chSize.getValue().toString();
     	   		               		if (strSizeR.matches("(.*)None(.*)")) {
     	   		               			strX = "N";
     	   		               		} else if (strSizeR.matches("(.*)Percentage(.*)")) {
     	   		               			strX = "P";
     	   		               		} else if (strSizeR.matches("(.*)Max H(.*)")) {
     	   		               			strX = "H";
     	   		               		} else if (strSizeR.matches("(.*)Max W(.*)")) {
     	   		               			strX = "W";
     	   		               		} else if (strSizeR.matches("(.*)Longest(.*)")) {
     	   		               			strX = "L";
     	   		               		}
     			               	   String strSize = txtSize.getText();
     	   		               	   Double dblX = Double.parseDouble(strSize);
		       					   String strX2 = strX;
		       					   Boolean dPath = chkPatB.isSelected();
		       					   String PathB = txtPathB.getText();
                            		Task<Integer> task = new Task<Integer>() {
     	   		                   @Override protected Integer call() throws Exception {

		       					   
		       					   // The loop runs over bbCount from the engine and reads lstIncl,
		       					   // lstMN and lstME by the same index.
		       					   int bbCount = stampFix.bbCount;
                            			int intCount = 0;
                            			int skipCount = 0;
                            			Platform.runLater(() -> progressBarM.setVisible(true));
                            			for (int i=0; i<bbCount; i++) {
                            				try {
                            					// Included boxes are saved under name plus
                            					// extension. Excluded ones only add to the skip
                            					// count.
                            					if (lstIncl.get(i)) {
                            						String filename = lstMN.get(i)+lstME.get(i);
                            						// Each extracted image is placed into the engine's
                            						// fixedImage, so resize and saveImageMSingle act on
                            						// that stamp.
                            						stampFix.fixedImage = lstImg.get(i);
                            						stampFix.resize(strX2, dblX);
                            						stampFix.saveImageMSingle(filename, dPath, PathB);
                            						intCount++;
                            					} else {
                            						skipCount++;
                            					}
                            					updateProgress(i+1, bbCount);
                            				} catch (Exception e) {
                            					}
                            			}
                            			// The skip count is written once, after the loop, before
                            			// the task's success is reported.
                            			tmpSkip.setText(String.valueOf(skipCount));
                            			return intCount;
     	   		                   }
     	   		                	};
     	   		                
     	   		                	progressBarM.progressProperty().bind(task.progressProperty());
     	   		                	new Thread(task).start();
     	   		                 	
     	   		                	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
     	   		                		public void handle(WorkerStateEvent t) {
     	   		                			int intCountx = task.getValue();
     	   		                			// Expected saves are the boxes minus the skipped ones.
     	   		                			// Six boxes with two unticked expect four, and four
     	   		                			// saved shows the success alert.
     	   		                			int intTotNotSkip = stampFix.bbCount-Integer.parseInt(tmpSkip.getText());
     	   		                			if (intCountx == intTotNotSkip) {
     	   		                				Alert alert = new Alert(Alert.AlertType.INFORMATION);
     	   		                    			alert.setTitle("Save Images");
     	   		                    			alert.setHeaderText("Success!");
     	   		                    			alert.setContentText(intCountx + " of " + intTotNotSkip + " images saved." + sep + sep
     	   		                    										+ tmpSkip.getText() + " images skipped by user." + sep + sep);
     	   		                    			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
     	   		           					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
     	   		                    			alert.showAndWait();
     	   		                			} else {
     	   		                				Alert alert = new Alert(Alert.AlertType.WARNING);
     	   		                    			alert.setTitle("Batch Processing");
     	   		                    			alert.setHeaderText("WARNING!");
     	   		                    			alert.setContentText(intCountx + " of " + intTotNotSkip + " images saved successfully." + sep + sep
     	   		                    										+ tmpSkip.getText() + " images skipped by user." + sep + sep);
     	   		                    			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
     	   		           					stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
     	   		                    			alert.showAndWait();
     	   		                    		}
     	   		                			progressBarM.setVisible(false);
     	   		                    	}	
     	   		                	});
                         }		    
		               });
                			
		        			
		        			ImageView imgMVSaveNames = new ImageView(new Image(Main.class.getResourceAsStream("/icon_save_64_red.png")));
		        			imgMVSaveNames.setFitHeight(16);
		        			imgMVSaveNames.setPreserveRatio(true);
		        			imgMVSaveNames.setSmooth(true);
		        			imgMVSaveNames.setCache(true);
		        			btnSaveNames.setGraphic(imgMVSaveNames);
		        			
		        			Pane hbLeftRightSpacer1 = new Pane();
		        			hbLeftRightSpacer1.setMinWidth(10);
		        			hbLeftRightSpacer1.setMaxWidth(10);
		        			Pane hbLeftRightSpacer2 = new Pane();
		        			hbLeftRightSpacer2.setMinWidth(10);
		        			hbLeftRightSpacer2.setMaxWidth(10);
		        			Pane hbLeftRightSpacer3 = new Pane();
		        			hbLeftRightSpacer3.setMinWidth(10);
		        			hbLeftRightSpacer3.setMaxWidth(10);
		        			Pane hbLeftRightSpacer4 = new Pane();
		        			HBox.setHgrow(hbLeftRightSpacer4, Priority.ALWAYS);

		        			ToolBar toolbarMV = new ToolBar();
		        			HBox hbTB = new HBox();
		        			hbTB.getChildren().addAll(lblThreshAll, txtThreshAll, lblPrefixAll, txtPrefixAll, lblSuffixAll, txtSuffixAll, 
		        											lblPrerotAll, txtPrerotAll, lblRotAll, txtRotAll, lblPadAll, txtPadAll, 
		        											hbLeftRightSpacer1, btnPrefSuffAll, hbLeftRightSpacer2, btnReprocessM, hbLeftRightSpacer3, btnSaveNames);
		        			toolbarMV.getItems().addAll(hbTB, hbLeftRightSpacer4, progressBarM);
		
		        			scrPane.setContent(gridPane);
		        			
		        			rootMV.getChildren().addAll(scrPane, toolbarMV);
	            			
	            			// The window is application-modal, so the main window takes no input
	            			// while it is open, but show() returns at once.
	            			stgMultiview.show();
	            			stgMultiview.sizeToScene();
            			} else {
            				// Some boxes failed extraction, so the naming window is not opened and
            				// the count is reported instead.
            				Alert alert = new Alert(Alert.AlertType.WARNING);
                			alert.setTitle("Batch Processing");
                			alert.setHeaderText("WARNING!");
                			alert.setContentText(intCountx + " of " + stampFix.bbCount + " images processed successfully.");
                			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                			stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                			alert.showAndWait();
            			}
            			// The shared bar is hidden after the alert or after the naming window has
            			// been opened.
            			progressBar.setVisible(false);
                	}	
            	});
	                
        }
        });
        ImageView imgMultiSetName = new ImageView(new Image(Main.class.getResourceAsStream("/icon_mname_256.png")));
        imgMultiSetName.setFitHeight(32);
        imgMultiSetName.setPreserveRatio(true);
        imgMultiSetName.setSmooth(true);
        imgMultiSetName.setCache(true);
        
        Tooltip tpbtnMultiSetName = new Tooltip();
        	tpbtnMultiSetName.setText("Set naming options.");
        	btnMultiSetName.setTooltip(tpbtnMultiSetName);
        
        
        // Extract, process, resize and save every detected box in one background pass, using the
        // main settings and the box number as the name.
        Button btnMultiGo = new Button();
        btnMultiGo.setOnAction(new EventHandler<ActionEvent>() {
        public void handle(ActionEvent event) {
        		
			        		String strX = "N";
			        		String strSizeR = chSize.getValue().toString();
			        		if (strSizeR.matches("(.*)None(.*)")) {
			        			strX = "N";
			        		} else if (strSizeR.matches("(.*)Percentage(.*)")) {
			        			strX = "P";
			        		} else if (strSizeR.matches("(.*)Max H(.*)")) {
			        			strX = "H";
			        		} else if (strSizeR.matches("(.*)Max W(.*)")) {
			        			strX = "W";
			        		} else if (strSizeR.matches("(.*)Longest(.*)")) {
			        			strX = "L";
			        		}
			        		String strSize = txtSize.getText();
			        		Double dblX = Double.parseDouble(strSize);
			        		String strX2 = strX;
			        		String 			pref = txtPref.getText();
			        		String 			suff = txtSuff.getText();
			        		Boolean 		dPath = chkPatB.isSelected();
			        		String 			PathB = txtPathB.getText();
			        		String 			ext = chExt.getValue().toString();
			        		double 			pad = Double.parseDouble(txtPad.getText());
			        		double 			rot = Double.parseDouble(txtRot.getText());
			        		double 			prerot = Double.parseDouble(txtPrerot.getText());
			        		// These thresholds come from Preferences, not from the sheet threshold
			        		// field used during detection.
			        		int 				intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW",""));
			        		int 				intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB",""));
        		Task<Integer> task = new Task<Integer>() {
                    @Override protected Integer call() throws Exception {
        		
			        		
			                // The box count is taken when the task starts. Each box index from 0
			                // to bbCount-1 is passed to fixMultiExe.
			                int bbCount = stampFix.bbCount;
			                
			                Platform.runLater(() -> {
			                toolbarI.setVisible(false);
							toolbarB.setVisible(false);
							toolbarG.setVisible(false);
							tglSettingsI.setSelected(false);
							tglSettingsB.setSelected(false);
							tglSettingsG.setSelected(false);
			                });
			                
		            			int intCount = 0;
		            			Platform.runLater(() -> progressBar.setVisible(true));
		            			for (int i=0; i<bbCount; i++) {
		            				try {
		            						// Names are 1-based box numbers. Prefix, suffix and
		            						// format are applied by fixMultiExe together with
		            						// resize and target folder.
		            						String name = String.valueOf(i+1);
		            						stampFix.fixMultiExe(pad, rot, prerot, intThresholdW, intThresholdB, pref, name, suff, ext, dPath, PathB, strX2, dblX, i);
		            						updateProgress(i+1, bbCount);
		            						intCount++;
		            				} catch (Exception e) {
		            				}
		            			}
		            		
		            			stampFix.fixedImage = null;
		            			return intCount;
                    }
        		};
        		
        		progressBar.progressProperty().bind(task.progressProperty());
            	new Thread(task).start();
            	
            	task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
            		public void handle(WorkerStateEvent t) {
                			int intCountx = task.getValue();
                			// Full success needs every box saved. Any box that threw lowers the
                			// count and switches to the warning.
                			if (intCountx == stampFix.bbCount) {
                				Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    			alert.setTitle("Batch Processing");
                    			alert.setHeaderText("Success!");
                    			alert.setContentText(intCountx + " of " + stampFix.bbCount + " images processed successfully.");
                    			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                			stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                    			alert.showAndWait();
                			} else {
                				Alert alert = new Alert(Alert.AlertType.WARNING);
                    			alert.setTitle("Batch Processing");
                    			alert.setHeaderText("WARNING!");
                    			alert.setContentText(intCountx + " of " + stampFix.bbCount + " images processed successfully.");
                    			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    			stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                    			alert.showAndWait();
                			}
                			progressBar.setVisible(false);
                    }	
            	});
                // Cleared right after the task starts, and again at the end of call(), so the
                // single-image Save ignores the sheet.
                stampFix.fixedImage = null;
                       
	            primaryStage.sizeToScene();
	                
        }
        });
        ImageView imgMultiGo = new ImageView(new Image(Main.class.getResourceAsStream("/icon_play_256.png")));
        imgMultiGo.setFitHeight(32);
        imgMultiGo.setPreserveRatio(true);
        imgMultiGo.setSmooth(true);
        imgMultiGo.setCache(true);
        
        Tooltip tpbtnMultiGo = new Tooltip();
        	tpbtnMultiGo.setText("Extract, Rotate, Crop, and Save.");
        	btnMultiGo.setTooltip(tpbtnMultiGo);
        
        Pane  tb1Spacer = new Pane();
        HBox.setHgrow(tb1Spacer, Priority.ALWAYS);
        Pane  tb2Spacer = new Pane();
        HBox.setHgrow(tb2Spacer, Priority.ALWAYS);
        // The growing spacers push the settings toggles to the middle and Reprocess to the right
        // edge.
        toolbar.getItems().addAll(btnLoad, btnSave, btnBatch, btnBatchFile, btnBatchMulti, tb1Spacer, tglSettingsI, tglSettingsB, tb2Spacer, btnReprocess);
        
        btnLoad.setGraphic(imgLoad);
        btnSave.setGraphic(imgSave);
        btnBatch.setGraphic(imgBatch);
        btnBatchFile.setGraphic(imgBatchFile);
        btnBatchMulti.setGraphic(imgBatchMulti);
        tglSettingsI.setGraphic(imgSettingsI);
        	tglSettingsG.setGraphic(imgSettingsG);
        	tglSettingsB.setGraphic(imgSettingsB);
        btnReprocess.setGraphic(imgReprocess);
        btnFolderChooser.setGraphic(imgFolderChooser);
        	btnFolderChooserDef.setGraphic(imgFolderChooserDef);
        
        // The two spacers with SOMETIMES growth split spare width between the resize group and the
        // rotation and padding group.
        Pane  tbISpacer = new Pane();
        HBox.setHgrow(tbISpacer, Priority.SOMETIMES);
        Pane  tbISpacer2 = new Pane();
        HBox.setHgrow(tbISpacer2, Priority.SOMETIMES);
        HBox hbPad = new HBox();
        lblPad.setPadding(new Insets(5, 5, 5, 15));
        lblRot.setPadding(new Insets(5, 5, 5, 15));
        lblPrerot.setPadding(new Insets(5, 5, 5, 5));
        txtPad.setMaxSize(45, 12);
        txtRot.setMaxSize(45, 12);
        txtPrerot.setMaxSize(45, 12);
        txtSize.setMaxSize(65, 12);
        hbPad.getChildren().addAll(lblPrerot, txtPrerot, lblRot, txtRot, tbISpacer2, lblPad, txtPad);
        hbPad.setAlignment(Pos.CENTER_RIGHT);
        // The resize choice and amount sit on the left and the rotation and padding group on the
        // right.
        toolbarI.getItems().addAll(lblSizeGp, chSize, txtSize, tbISpacer, hbPad);
        
        Pane  tbBSpacer = new Pane();
        HBox.setHgrow(tbBSpacer, Priority.ALWAYS);
        txtPref.setMaxSize(75, 12);
        txtSuff.setMaxSize(75, 12);
        // The spacer pushes the target-folder controls to the right edge of the batch overlay.
        toolbarB.getItems().addAll(lblPref, txtPref, lblSuff, txtSuff, chExt, tbBSpacer, chkPatB, txtPathB, btnFolderChooser);
        toolbarB.setVisible(false);
        
        Pane  tbMSpacer = new Pane();
        HBox.setHgrow(tbMSpacer, Priority.ALWAYS);
        txtMultiThreshold.setMaxSize(45, 12);
        txtMultiTolerance.setMaxSize(45, 12);
        txtMultiMinSize.setMaxSize(45, 12);
        txtMultiMaxSize.setMaxSize(45, 12);
        
        Label lblMultiRecalc = new Label("Recalc.");
        Label lblMultiSetName = new Label("Naming");
        Label lblMultiGo = new Label("Go!");
        
        btnMultiRecalc.setGraphic(imgMultiRecalc);
        btnMultiSetName.setGraphic(imgMultiSetName);
        btnMultiGo.setGraphic(imgMultiGo);
        btnMultiZoomOut.setGraphic(imgMultiZoomOut);
        btnMultiZoomIn.setGraphic(imgMultiZoomIn);
        
        HBox hbZoom = new HBox();
        hbZoom.getChildren().addAll(btnMultiZoomOut, btnMultiZoomIn);
        hbZoom.setAlignment(Pos.CENTER);
        hbZoom.setPadding(new Insets(20, 5, 5, 5));
        
        lblMultiThreshold.setPadding(new Insets(10, 5, 5, 5));
        txtMultiThreshold.setPadding(new Insets(5, 5, 5, 5));
        lblMultiTolerance.setPadding(new Insets(10, 5, 5, 5));
        txtMultiTolerance.setPadding(new Insets(5, 5, 5, 5));
        lblMultiMinSize.setPadding(new Insets(10, 5, 5, 5));
        txtMultiMinSize.setPadding(new Insets(5, 5, 5, 5));
        lblMultiMaxSize.setPadding(new Insets(10, 5, 5, 5));
        txtMultiMaxSize.setPadding(new Insets(5, 5, 5, 5));
        lblMultiRecalc.setPadding(new Insets(10, 5, 3, 5));
        btnMultiRecalc.setPadding(new Insets(5, 5, 5, 5));
        lblMultiSetName.setPadding(new Insets(10, 5, 3, 5));
        btnMultiSetName.setPadding(new Insets(5, 5, 5, 5));
        lblMultiGo.setPadding(new Insets(10, 5, 3, 5));
        btnMultiGo.setPadding(new Insets(5, 5, 5, 5));
        btnMultiZoomOut.setPadding(new Insets(5, 5, 5, 5));
        btnMultiZoomIn.setPadding(new Insets(5, 5, 5, 5));
        lblMultiCount.setPadding(new Insets(5, 5, 3, 5));
        
        // vbM lists the sheet threshold, tolerance, size fields, then the Recalc, Naming and Go
        // buttons, zoom and the box count, from top to bottom.
        vbM.getChildren().addAll(tbMSpacer, lblMultiThreshold, txtMultiThreshold, lblMultiTolerance, txtMultiTolerance, lblMultiMinSize, txtMultiMinSize, 
        								txtMultiMaxSize, lblMultiRecalc, btnMultiRecalc, lblMultiSetName, btnMultiSetName, lblMultiGo, btnMultiGo, hbZoom, lblMultiCount);
        vbM.setAlignment(Pos.TOP_CENTER);
        
        HBox hbCR = new HBox();
        HBox.setHgrow(hbCR, Priority.ALWAYS);
        hbCR.getChildren().addAll(lblCredits);
        
        StackPane crPanePB = new StackPane();
        crPanePB.getChildren().addAll(progressBar);
        crPanePB.setAlignment(Pos.CENTER);
        
        // The progress bar sits right of a growing spacer, so it stays at the bar's right end.
        toolbarCR.getItems().addAll(lblVersion, tbCRSpacer1, crPanePB);
        toolbarCR.setMinHeight(38);
        
        // Later StackPane children draw on top, so the visible overlay covers the bottom bar, and
        // with all overlays hidden the bottom bar shows through.
        crPane.getChildren().addAll(toolbarCR, lblCredits, toolbarB, toolbarI, toolbarG);
        crPane.setAlignment(Pos.CENTER);
        
        HBox hbSpacer = new HBox();
        
        // The first screen shows the placeholder with the bottom bar. Later updateImage calls
        // replace this layout.
        bPane.setCenter(imgSpacer);
        bPane.setBottom(crPane);
        
        // Initial order is menu bar, main toolbar, an empty spacer, then the placeholder and
        // bottom pane.
        root.getChildren().add(menuBar);
        root.getChildren().add(toolbar);
        root.getChildren().add(hbSpacer);
        root.getChildren().add(bPane);
        
        primaryStage.setScene(scene);
        primaryStage.sizeToScene();
        primaryStage.show();
    }

    /**
     * Rebuilds the whole window from the engine's images. It expects root to be empty, adds menu
     * bar, toolbar, image grid, hidden status bar and bottom pane in that order, and sizes the
     * views from the images' proportions. With multi set, the processed image goes in a scroll
     * pane beside vbM, scaled by dblZoom. Otherwise source and result are shown side by side.
     */
    public void updateImage(VBox root, Stage stage, MenuBar menuBar, ToolBar toolbar, String filepath, TextField txtName, StackPane crPane, 
    		Mat originalMat, Mat fixedMat, double avgBGColor, ImageView imgSpacer, boolean multi, VBox vbM, int bbCount, double dblZoom) {
    	
		// Nodes are re-added in a fixed order, so callers must clear root first or the add fails
		// on a duplicate child.
		root.getChildren().add(menuBar);

		
        GridPane gridPane = new GridPane();
        HBox originalBox = new HBox();
        HBox fixedBox = new HBox();
        ScrollPane fixedBoxscr = new ScrollPane();
        
    	ImageView originalImageView = new ImageView();
    	ImageView fixedImageView = new ImageView();

    	root.getChildren().add(toolbar);
		
		gridPane.setPadding(new Insets(1));
        gridPane.setHgap(1);
        gridPane.setVgap(1);
        // The grid is capped at 500 px high, matching the fit height used for the views below.
        gridPane.setMaxHeight(500);
		root.getChildren().add(gridPane);
		
        ////////  STATUS BAR: fixed URL (or path)
        
			txtName.setText(filepath);
			txtName.setMinWidth(50.0);
			// Width follows the path length at 7 px per character, within 50 to 450.
			txtName.setPrefWidth(txtName.getText().length() * 7);
			txtName.setMaxWidth(450.0);

        Pane statusSpacer = new Pane();
        HBox.setHgrow(statusSpacer, Priority.ALWAYS);

        	HBox statusbar = new HBox();
        	HBox.setHgrow(statusbar, Priority.ALWAYS);
        	statusbar.setPadding(new Insets(5,5,5,5));

			statusbar.getChildren().addAll(statusSpacer, txtName);
			// Managed is bound to visible, so the hidden status bar takes no layout space but
			// still holds txtName.
			statusbar.managedProperty().bind(statusbar.visibleProperty());
			statusbar.setVisible(false);
			root.getChildren().add(statusbar);

		////////
		root.getChildren().add(crPane);
			

        ////////  DISPLAY MATS
			        
        MatOfByte byteMat = new MatOfByte();
        // Default sizes used when no image exists, so the ratio maths below has finite values for
        // the placeholder.
        double dblFixedW = 425, dblFixedH = 300.5, dblOriginalW = 425, dblOriginalH = 300.5;
        // Both Mats are encoded to BMP bytes and decoded as JavaFX Images, and their real pixel
        // sizes replace the defaults.
        if (originalMat != null && fixedMat != null) {
        	// both images exist
        	// CONVERT ORIGINAL MAT TO IMAGE
    	    Imgcodecs.imencode(".bmp", originalMat, byteMat);
			Image originalImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
        	originalImageView.setImage(originalImage);

        	// CONVERT FIXED MAT TO IMAGE
    	    Imgcodecs.imencode(".bmp", fixedMat, byteMat);
			Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
        	fixedImageView.setImage(fixedImage);

    		dblFixedW = fixedImage.getWidth();
    		dblFixedH = fixedImage.getHeight();
    		dblOriginalW = originalImage.getWidth();
    		dblOriginalH = originalImage.getHeight();
        } 
        else if (originalMat == null && fixedMat != null) {
        	// CONVERT FIXED MAT TO IMAGE
    	    Imgcodecs.imencode(".bmp", fixedMat, byteMat);
			Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
        	fixedImageView.setImage(fixedImage);

    		dblFixedW = fixedImage.getWidth();
    		dblFixedH = fixedImage.getHeight();
    		// no original: its view stays empty
    		dblOriginalW = 0;
    		dblOriginalH = 0;
        }     
        else {
        	// NO FIXED IMAGE
        	originalImageView = imgSpacer;
            fixedImageView = imgSpacer;  
        }
        
        // Width each image would need at a height of 500. A 1000 by 500 result has ratio 2 and
        // needs 1000 px.
        double dblFixedR = dblFixedW / dblFixedH;
        double tmpFW = dblFixedR * 500;
        
        double dblOriginalR = dblOriginalW / dblOriginalH;        
        double tmpOW = dblOriginalR * 500;
        
        // Scaling applies when both views at 500 px high would exceed 1200 px in total. A ratio-2
        // result (1000) beside a 4:3 source (about 667) totals about 1667, so the result's fit
        // height becomes 500/2 = 250 and the source matches the height the result ends up with.
        if (tmpFW + tmpOW > 1200.0) {
        	// COMBINED WIDTH AT 500PX HEIGHT IS > 1200, SCALE
        	// Calc current rect bounds based on px size of image
        	fixedImageView.setFitHeight(500.0 / dblFixedR);   
        	double boundHeight = fixedImageView.getBoundsInParent().getHeight();   	
        	originalImageView.setFitHeight(boundHeight);
        	originalImageView.setPreserveRatio(true);
        	fixedImageView.setPreserveRatio(true);
        } else {
			// Both fit within 1200 px at full height, so each gets a 500 px fit height with its
			// proportions kept.
			originalImageView.setFitHeight(500);
			fixedImageView.setFitHeight(500);
			originalImageView.setPreserveRatio(true);
			fixedImageView.setPreserveRatio(true);
        }
               
        ////////  DISPLAY IMAGES
           
        originalBox.getChildren().add(originalImageView);
        fixedBox.getChildren().add(fixedImageView);
        
        fixedBoxscr.setContent(fixedBox);
        fixedBoxscr.setMaxWidth(810.0);
        fixedBoxscr.setMaxHeight(500.0);
        // The viewport minimum follows the box size plus 5 px, using whatever size the box reports
        // before the next layout pass.
        fixedBoxscr.setMinViewportWidth(fixedBox.getWidth() + 5);
        fixedBoxscr.setMinViewportHeight(fixedBox.getHeight() + 5);
                                
        ///////////////////////
        ///////  GRID
        //////////////////////
        
        if (multi) {
        	// Left Pane is the Bounding Box (left image key)
        	// Right Pane is the source of the multi-crop
        	gridPane.add(fixedBoxscr, 1, 0);
        	gridPane.add(vbM, 0, 0);
        	// Portrait sheets are fitted to 495 by 805 times the zoom, and wider ones only by
        	// height. At zoom 1.2 the fit height is 594.
        	if (dblFixedH > dblFixedW) {
        		// PORTRAIT
            	fixedImageView.setFitHeight(495 * dblZoom);
            	fixedImageView.setFitWidth(805 * dblZoom);
        	} else {
        		// Wider than Tall
        		fixedImageView.setFitHeight(495 * dblZoom);
        	}
        } else {
        	// show source, new Image
        	gridPane.add(originalBox, 0, 0);
        	gridPane.add(fixedBox, 1, 0);
        }
                  
		// FORCE BG TO BLACK FOR LIGHT IMAGES
        if (avgBGColor > 128 && !multi) {
    		// 255 = white, 0 = black
			gridPane.setStyle("-fx-background-color:black;");
        }

        // The window is resized to the new grid, and the icon is added to the stage's icon list on
        // each redraw.
        stage.sizeToScene();
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
    }
    
    //////////////////////
    /// FILECHOOSER PREFERENCES
	////////////////////
    
    final class whatFC {
    /**
     * Chooser option text exactly as stored under CHOOSEROPT. Callers compare it against the
     * option strings.
     */
    private final String strFC;
    /**
     * Folder to open. It is empty for the OS-default option or an unknown option, otherwise the
     * stored CHOOSER or LASTFOLDER path.
     */
    private final String strFCret;
    /**
     * Third value, which FC sets to an empty string.
     */
    private final String strProp;

	    public whatFC (String strFC, String strFCret, String strProp) {
	        this.strFC = strFC;
	        this.strFCret = strFCret;
	        this.strProp = strProp;
	    }
	    
	    public String getFC() {return strFC;}
	    public String getFCret() {return strFCret;}
	    public String getProp() {return strProp;}
    }
    
	/**
	 * Reads CHOOSEROPT and returns it with the folder that option points to. The OS-default option
	 * gives "", the user-default option gives CHOOSER and the last-folder option gives LASTFOLDER.
	 * Any other stored text gives the option with an empty folder, which callers then ignore
	 * because their tests match none of the three names. Preferences are read on each call, so
	 * dialog changes apply at the next chooser.
	 */
	public whatFC FC() {
    	String strPropx = "";
    	String strFCx = "";
    	String strFCretx = "";    	

    		strFCx = prefs.get("CHOOSEROPT","");
    		if (strFCx.equals("Open to OS Default Folder")) {
    			strFCretx = "";
    	    	
    		} else if (strFCx.equals("Open to User Default Folder")) {
    			// USER FOLDER
    			strFCretx = prefs.get("CHOOSER", "");
    		} else if (strFCx.equals("Open to Last Folder")){
    			// LAST FOLDER
    			strFCretx = prefs.get("LASTFOLDER","");
    		}

    	return new whatFC(strFCx, strFCretx, strPropx);
    } // end FC
    
    /**
     * Standard JavaFX entry point. launch creates the application instance, which also runs the
     * static library loading, and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

} // END Main
