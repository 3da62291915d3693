import java.io.File;
import java.io.InputStream;
import java.util.prefs.Preferences;

import javafx.application.Application;

public class Main extends Application {
	/*Preferencias: objeto con puro preferences.get(pair) y preferences.put(pair)*/
	Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	
	/*Librerias nativas, cargando de una manera confiable en las distintas plataformas*/
	static String os = System.getProperty("os.name");
	static {
		InputStream in = null;
		File lib = null;
		String bitness = System.getProperty("sun.arch.data.model");
		if (os.toUpperCase().contains("WINDOWS")){
			if (bitness.endsWith("64")) 
					lib = new File("lib/lib_win/x64/" + (System.mapLibraryName("opencv_java300")));
				else
					lib = new File("lib/lib_win/x86/" + (System.mapLibraryName("opencv_java300")));
		}
		else if (os.toUpperCase().contains("OS X"))
			{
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
			System.load(lib12.getAbsolutePath());
			}
		else if (os.toUpperCase().contains("LINUX"))
			lib = new File("lib/lib_linux/" + (System.mapLibraryName("opencv_java300")));
		
		/*Cargando la archivo lib en el sistema desde la ruta absoluta*/
		System.load(lib.getAbsolutePath());
	}
}
