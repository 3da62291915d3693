import java.io.ByteArrayInputStream;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class Main extends Application {
	// GLOBAL VARIABLES
	
    Preferences prefs = Preferences.userRoot().node(this.getClass().getName());    

    public void updateImage(VBox root, Stage stage, MenuBar menuBar, ToolBar toolbar, String filepath, TextField txtName, StackPane crPane, 
    		Mat originalMat, Mat fixedMat, double avgBGColor, ImageView imgSpacer, boolean multi, VBox vbM, int bbCount, double dblZoom) {
    	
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
        gridPane.setMaxHeight(500);
		root.getChildren().add(gridPane);
		
        ////////  STATUS BAR: fixed URL (or path)
        
			txtName.setText(filepath);
			txtName.setMinWidth(50.0);
			txtName.setPrefWidth(txtName.getText().length() * 7);
			txtName.setMaxWidth(450.0);

        Pane statusSpacer = new Pane();
        HBox.setHgrow(statusSpacer, Priority.ALWAYS);

        	HBox statusbar = new HBox();
        	HBox.setHgrow(statusbar, Priority.ALWAYS);
        	statusbar.setPadding(new Insets(5,5,5,5));

			statusbar.getChildren().addAll(statusSpacer, txtName);
			statusbar.managedProperty().bind(statusbar.visibleProperty());
			statusbar.setVisible(false);
			root.getChildren().add(statusbar);

		////////
		root.getChildren().add(crPane);
			

        ////////  DISPLAY MATS
			        
        MatOfByte byteMat = new MatOfByte();
        double dblFixedW = 425, dblFixedH = 300.5, dblOriginalW = 425, dblOriginalH = 300.5;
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
        
        double dblFixedR = dblFixedW / dblFixedH;
        double tmpFW = dblFixedR * 500;
        
        double dblOriginalR = dblOriginalW / dblOriginalH;        
        double tmpOW = dblOriginalR * 500;
        
        if (tmpFW + tmpOW > 1200.0) {
        	// COMBINED WIDTH AT 500PX HEIGHT IS > 1200, SCALE
        	// Calc current rect bounds based on px size of image
        	fixedImageView.setFitHeight(500.0 / dblFixedR);   
        	double boundHeight = fixedImageView.getBoundsInParent().getHeight();   	
        	originalImageView.setFitHeight(boundHeight);
        	originalImageView.setPreserveRatio(true);
        	fixedImageView.setPreserveRatio(true);
        } else {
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

        stage.sizeToScene();
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
    }
    
    //////////////////////
    /// FILECHOOSER PREFERENCES
	////////////////////
    
    final class whatFC {
    private final String strFC;
    private final String strFCret;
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
    
	public whatFC FC() {
    	String strPropx = "";
    	String strFCx = "";
    	String strFCretx = "";    	

    		strFCx = prefs.get("CHOOSEROPT","");
    		if (strFCx.equals("Open to Default OS Folder")) {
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
    
    public static void main(String[] args) {
        launch(args);
    }

} // END Main
